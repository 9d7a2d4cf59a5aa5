package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.logging.RebelLogger;
import com.talnolio.xrebel.sdk.XRebelRuntime;

import java.io.PrintStream;

/**
 * Tells which agent and which Java runs: the version banner goes to the given stream, the Java and
 * OS details to the log.
 */
public class EnvironmentReporter {

  private final XRebelRuntime runtime;
  private final RebelLogger logger;
  private final PrintStream out;

  public EnvironmentReporter(XRebelRuntime runtime, RebelLogger logger, PrintStream out) {
    this.runtime = runtime;
    this.logger = logger;
    this.out = out;
  }

  public void report() {
    // print, not println: line breaks come from the rendered text itself.
    out.print(new BlankMessageReporter(runtime).render());
    // Java and OS details go only to the log, not to the stream.
    logger.info("{} {} on Java {} ({}) {} {}", runtime.name(), runtime.getVersion(),
        System.getProperty("java.version"), System.getProperty("java.vendor"),
        System.getProperty("os.name"), System.getProperty("os.version"));
  }
}
