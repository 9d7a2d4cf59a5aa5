package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonProperty;
import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

public final class StackTraceElem {
  /**
   * Serialized as "class", which cannot be a Java field name.
   */
  @JsonProperty("class")
  @Nonnull
  public final String clazz;

  @Nonnull
  public final String method;

  @Nullable
  public final String file;

  public final int line;

  /**
   * Stays null, not false, on frames that were never marked.
   */
  @Nullable
  public final Boolean asyncStart;

  @SuppressWarnings("unused")
  private StackTraceElem() {
    this.clazz = null;
    this.method = null;
    this.file = null;
    this.line = 0;
    this.asyncStart = null;
  }

  /**
   * Private constructor so that all properties can be set.
   *
   * @param className name of the actual Java class implementing the method (e.g. com.example.MyServlet)
   * @param methodName the name of the frame containing method (e.g. MyServlet.doGet)
   * @param fileName the source file name
   * @param line the line number from the frame
   * @param asyncStart whether the frame represents the start of an asynchronous call or not
   */
  private StackTraceElem(String className, String methodName, String fileName, int line, Boolean asyncStart) {
    this.clazz = className;
    this.method = methodName;
    this.file = fileName;
    this.line = line;
    this.asyncStart = asyncStart;
  }

  public StackTraceElem(String className, String methodName, String fileName, int line) {
    this(className, methodName, fileName, line, null);
  }

  /**
   * getFileName may return null, and getLineNumber is negative when the line is unknown or the
   * frame is native.
   */
  public StackTraceElem(StackTraceElement elem) {
    this(elem.getClassName(), elem.getMethodName(), elem.getFileName(), elem.getLineNumber());
  }

  /**
   * Can only set the flag. Passing false returns this unchanged, so an existing true is never
   * cleared.
   */
  public StackTraceElem withAsyncStart(boolean asyncStart) {
    return asyncStart ? new StackTraceElem(clazz, method, file, line, true) : this;
  }
}
