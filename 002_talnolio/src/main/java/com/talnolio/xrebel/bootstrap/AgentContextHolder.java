package com.talnolio.xrebel.bootstrap;

/**
 * Keeps the one AgentContext of this JVM, so code started later can reach the agent's core.
 */
public final class AgentContextHolder {

  /**
   * volatile, so a context installed during premain is seen by other threads.
   */
  private static volatile AgentContext context;

  private AgentContextHolder() {
  }

  public static void install(AgentContext agentContext) {
    // A later call replaces the held context.
    context = agentContext;
  }

  /**
   * The installed context, or null before premain installed it.
   */
  public static AgentContext get() {
    return context;
  }
}
