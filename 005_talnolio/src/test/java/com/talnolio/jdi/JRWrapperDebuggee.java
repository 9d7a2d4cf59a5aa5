package com.talnolio.jdi;

/** The debuggee of {@link JRWrapperTest}: a class with a generated-looking field and an agent-named thread. */
public class JRWrapperDebuggee {

  /**
   * The _jr$ prefix marks the fields the wrapper hides; visible is the field that must still show.
   */
  static int _jr$SID;
  static int visible;

  public static void main(String[] args) throws Exception {
    // The rebel- prefix makes the wrapper hide this thread; as a daemon it does not keep the VM
    // alive once main ends.
    Thread agentThread = new Thread(() -> sleep(), "rebel-worker");
    agentThread.setDaemon(true);
    agentThread.start();
    sleep();
  }

  private static void sleep() {
    try {
      Thread.sleep(60000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
