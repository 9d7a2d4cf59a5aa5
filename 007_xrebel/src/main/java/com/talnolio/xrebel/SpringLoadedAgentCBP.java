/*
 * Neutralises the spring-loaded Java agent class as it is loaded. Every method named premain or
 * agentmain, whatever its parameters, gets an empty body, so the agent's entry points return
 * without doing anything. A banner is printed on the console each time the class is processed.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.logging.console.ConsoleLogger;

public class SpringLoadedAgentCBP extends AbstractBytecodeTransformer {

  private static final ConsoleLogger log = ConsoleLogger.getInstance();

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    printBanner();
    for (CtMethod method : cc.getMethods()) {
      if (method.getName().equals("premain") || method.getName().equals("agentmain")) {
        method.setBody("{}");
      }
    }
  }

  /**
   * Package-private so SpringLoadedCoreModule can print the same banner when it removes an already
   * installed transformer.
   */
  void printBanner() {
    log.showInfo("#############################################################");
    log.showInfo("### Disabling spring-loaded agent.                        ###");
    log.showInfo("### More info at http://docs.example/spring-loaded        ###");
    log.showInfo("#############################################################");
  }
}
