package org.zeroturnaround.jrebel.client.args;

import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.IArgument;

/**
 * JVM arguments a launch with the agents may need.
 */
public class RebelArgs {

  /** Turns off IBM J9 class sharing (shared classes bypass the agent's class loading hooks). */
  public static final IArgument SHARECLASSES_NONE = Arg.simple("-Xshareclasses:none");

  /** Tells the agent where the IDE's notification server listens. */
  public static IArgument notificationUrl(String url) {
    // Passed to the agent as the system property rebel.notification.url.
    return Arg.property("rebel.notification.url", url);
  }
}
