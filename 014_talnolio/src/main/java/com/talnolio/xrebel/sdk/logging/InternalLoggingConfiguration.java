/*
 * Reads the logging settings once from a PropertySourceReader into public final fields, so later
 * code reads a fixed snapshot rather than the property source. Booleans and the rotation count get
 * explicit defaults, and the per-level logger-name lists default to empty strings. The two
 * file-related strings are read without a default.
 */
package com.talnolio.xrebel.sdk.logging;

import com.talnolio.xrebel.conf.PropertySourceReader;

public class InternalLoggingConfiguration {
  public final boolean logLocking;
  public final String rebelLogfilePath;
  public final String rebelLog;
  public final boolean stdoutEnabled;
  public final boolean logToConsole;
  public final boolean traceLogEnabled;
  public final boolean logAppending;
  public final int logRotation;
  public final String logNamesOff;
  public final String logNamesError;
  public final String logNamesWarn;
  public final String logNamesInfo;
  public final String logNamesDebug;
  public final String logNamesTrace;
  public final boolean logStuckDetectHack;

  public InternalLoggingConfiguration(PropertySourceReader props) {
    // Locking and stdout default to on, while console output, trace, appending and rotation
    // default to off or 0.
    this.logLocking = props.getBoolean("xrebel.log.lock", true);
    // Unlike the logger lists below, this and xrebel.log pass no default, so an absent key gives
    // whatever the reader returns for a missing string.
    this.rebelLogfilePath = props.getString("xrebel.log.file");
    this.rebelLog = props.getString("xrebel.log");
    this.stdoutEnabled = props.getBoolean("xrebel.log.stdout", true);
    this.logToConsole = props.getBoolean("xrebel.log.console", false);
    this.traceLogEnabled = props.getBoolean("xrebel.log.trace", false);
    this.logAppending = props.getBoolean("xrebel.log.append", false);
    this.logRotation = props.getInt("xrebel.log.rotation", 0);
    this.logNamesOff = props.getString("xrebel.loggers.off", "");
    this.logNamesError = props.getString("xrebel.loggers.error", "");
    this.logNamesWarn = props.getString("xrebel.loggers.warn", "");
    this.logNamesInfo = props.getString("xrebel.loggers.info", "");
    this.logNamesDebug = props.getString("xrebel.loggers.debug", "");
    this.logNamesTrace = props.getString("xrebel.loggers.trace", "");
    // This key uses the "rebel." prefix, not the "xrebel." prefix that every other key here uses.
    this.logStuckDetectHack = props.getBoolean("rebel.enable_test_hacks", false);
  }
}
