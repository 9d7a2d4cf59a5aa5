/*
 * Immutable log record holding text or a value, its kind, and the caller's package, simple class
 * name and method. The context is null when no frame is known.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.protocol.LogContextInfo;
import com.talnolio.xrebel.sdk.protocol.LogEntryData;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;

public class LogEntry {

  public final LogContextInfo context;
  public final Object value;
  public final String text;
  public final LogEntryData.Kind kind;

  public LogEntry(MethodInfo frame, String text, Object value, LogEntryData.Kind kind) {
    this.value = value;
    this.kind = kind;
    this.text = text;
    if (frame == null) {
      this.context = null;
    } else {
      // The fully qualified class name is split by ClassName into the package and simple-name
      // parts stored in the context.
      ClassName cls = new ClassName(frame.fqnClassName);
      this.context = new LogContextInfo(
         cls.packageName,
         cls.simpleName,
         frame.methodName
      );
    }
  }
}
