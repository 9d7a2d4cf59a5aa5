/*
 * Replaces the body of every method named premain or agentmain found by getMethods with an empty
 * one, so calls to them return at once. Each time it runs, it also prints a four-line banner to
 * the console. SpringLoadedCoreModule registers it as the hook for the spring-loaded agent class.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;

public class SpringLoadedDisablerCBP extends JavassistClassBytecodeProcessor {

  private static final ConsoleLogger console = ConsoleLoggerImpl.getInstance();

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    showBanner();
    for (CtMethod method : ctClass.getMethods()) {
      if (method.getName().equals("premain") || method.getName().equals("agentmain")) {
        method.setBody("{}");
      }
    }
  }

  /**
   * Package-private so SpringLoadedCoreModule can print the same banner when it removes a
   * transformer the agent already registered.
   */
  void showBanner() {
    console.showInfo("#############################################################");
    console.showInfo("### Disabling spring-loaded agent.                        ###");
    console.showInfo("### More info at http://docs.example/spring-loaded        ###");
    console.showInfo("#############################################################");
  }
}
