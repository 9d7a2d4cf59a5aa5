/*
 * Forwards the two launch paths onward: startAgent passes the agent name and Instrumentation to
 * AgentStarter.start, and runMain passes command-line arguments to LicenseTool.runCommand.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.bundled.javassist.NotFoundException;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;

public class AgentDispatcher {

  public static void startAgent(String name, Instrumentation instrumentation)
      throws NotFoundException, IllegalAccessException,
      NoSuchMethodException, InvocationTargetException {

    AgentStarter.start(name, instrumentation);
  }

  public static void runMain(String[] args) {
    LicenseTool.runCommand(args);
  }
}
