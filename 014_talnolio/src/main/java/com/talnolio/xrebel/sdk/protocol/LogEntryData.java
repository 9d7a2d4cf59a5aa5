package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.UUID;

/**
 * One captured log call: level, message and arguments, plus an optional linked exception
 * identified by exceptionId.
 */
public class LogEntryData {

  public enum LogLevel {

    // 'logger' levels
    STDOUT,
    STDERR,
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL,

    // registered methods
    CUSTOM,

    // levels for filtering log entries
    OFF,
    ALL
  }

  @Nullable
  public final LogContextInfo contextInfo;

  public final LogLevel level;

  /** Logged string, if available. */
  @Nullable
  public final String statement;

  /**
   * Assigns finals declared further down, which is legal because field order does not matter
   * inside a constructor. It leaves every field null.
   */
  @SuppressWarnings("unused")
  protected LogEntryData() {
    this.contextInfo = null;
    this.level = null;
    this.statement = null;
    this.loggedObjects = null;
    this.exceptionId = null;
    this.exception = null;
  }

  /** Arguments of the method, if available. */
  @Nullable
  public final Object[] loggedObjects;

  /**
   * Identifies the linked exception. It is null when the entry has none.
   */
  @Nullable
  public final UUID exceptionId;

  /**
   * Wire form of the linked exception; may be null.
   */
  @Nullable
  public final ThrowableDataWire exception;

  /**
   * Class constructor.
   *
   * @param contextInfo information provided by the logger
   * @param level severity level of the message
   * @param statement message that will appear in the log
   * @param loggedObjects arguments of the method, if any available
   * @param exceptionId exception unique identifier, if there is one
   */
  public LogEntryData(LogContextInfo contextInfo, LogLevel level, String statement, Object[] loggedObjects, UUID exceptionId, ThrowableDataWire exception) {
    this.contextInfo = contextInfo;
    this.level = level;
    this.statement = statement;
    this.loggedObjects = loggedObjects;
    this.exceptionId = exceptionId;
    this.exception = exception;
  }
}
