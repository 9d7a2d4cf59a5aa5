/*
 * Entry class for both ways the jar is launched: premain runs when the JVM loads the agent through
 * -javaagent, and main runs when the jar is executed directly. Each method checks isLegacyJava
 * first. On a 1.5 JVM it prints a boxed notice and returns without delegating. Otherwise it
 * forwards to AgentDispatcher.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.bundled.javassist.NotFoundException;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;

public class AgentMain {

  /**
   * Computed once, when the class is initialized, by an exact string comparison. "1.5" matches,
   * while "1.6", "9" or "17" do not, so only that one specification version takes the disabled
   * path.
   */
  public static final boolean isLegacyJava = System.getProperty("java.specification.version").equals("1.5");

  public static void premain(String name, Instrumentation instrumentation)
      throws NotFoundException, IllegalAccessException,
      NoSuchMethodException, InvocationTargetException {

    if (isLegacyJava) {
      printDisabledNotice();
      return;
    }

    AgentDispatcher.startAgent(name, instrumentation);
  }

  public static void main(String[] args) {
    if (isLegacyJava) {
      printDisabledNotice();
      return;
    }

    AgentDispatcher.runMain(args);
  }

  /**
   * Writes straight to standard out rather than through a logger, and reports the running
   * java.version read from the system property.
   */
  public static void printDisabledNotice() {
    System.out.println("");
    System.out.println("################################################################");
    System.out.println("                                                                ");
    System.out.println(" Java version " + System.getProperty("java.version") + " detected.");
    System.out.println(" XRebel requires Java 6 or newer.                               ");
    System.out.println(" Please upgrade to a newer Java version.                        ");
    System.out.println("                                                                ");
    System.out.println(" XRebel agent has been disabled!                                ");
    System.out.println("                                                                ");
    System.out.println(" (c) Copyright Example Company AS.                              ");
    System.out.println("");
    System.out.println("                                                                ");
    System.out.println("################################################################");
    System.out.println("");
  }

}
