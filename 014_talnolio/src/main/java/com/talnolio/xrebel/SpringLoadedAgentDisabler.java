/*
 * Prints a notice and replaces the bodies of the spring-loaded agent class's premain and agentmain
 * methods with empty ones. As a result, starting that class as a Java agent does nothing.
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

public class SpringLoadedAgentDisabler extends JavassistClassBytecodeProcessor {

  private static final ConsoleLogger logger = ConsoleLoggerImpl.getInstance();

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass clazz) throws CannotCompileException, NotFoundException {
    printDisableNotice();

    // Matching is by name alone, so every overload of premain or agentmain returned here is
    // emptied.
    for (CtMethod m : clazz.getMethods()) {
      if (m.getName().equals("premain") || m.getName().equals("agentmain"))  {
        m.setBody("{}");
      }
    }
  }

  /**
   * Package-private so that SpringLoadedModule can print the same notice when it detaches an agent
   * that has already started.
   */
  void printDisableNotice() {
    logger.showInfo("#############################################################");
    logger.showInfo("### Disabling spring-loaded agent.                        ###");
    logger.showInfo("### More info at http://docs.example/spring-loaded        ###");
    logger.showInfo("#############################################################");
  }
}
