/*
 * Rewrites a loaded class so that each of its methods named premain or agentmain gets an empty
 * body, which makes agent startup do nothing. It also echoes a banner through the logger. The
 * banner helper is package-visible so that SpringLoadedDisableModule can print the same banner.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

public class SpringLoadedDisableCBP extends JavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("SpringLoaded");

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The banner prints on every call, whether or not any method below matches.
    printDisableBanner();
    // Every method with either name is emptied, overloads included; a body of "{}" compiles only
    // for methods returning void.
    for (CtMethod method : ctClass.getMethods()) {
      if (method.getName().equals("premain") || method.getName().equals("agentmain")) {
        method.setBody("{}");
      }
    }
  }

  static void printDisableBanner() {
    log.infoEcho("#############################################################");
    log.infoEcho("### Disabling spring-loaded agent.                        ###");
    log.infoEcho("### More info at http://docs.example/spring-loaded        ###");
    log.infoEcho("#############################################################");
  }

}
