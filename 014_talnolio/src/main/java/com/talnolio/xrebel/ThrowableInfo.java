package com.talnolio.xrebel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The reported exception: its class, message and stack trace, and the same for each cause.
 */
public class ThrowableInfo {

  private final String className;
  private final List<Map<String, Object>> exceptions = new ArrayList<Map<String, Object>>();

  ThrowableInfo(BugsnagConfig config, Throwable exception) {
    // With no exception, className is null and exceptions stays empty.
    this.className = exception != null ? exception.getClass().getName() : null;
    // Walks the cause chain, outermost first. A throwable that names itself as its cause ends the
    // walk instead of repeating.
    for (Throwable t = exception; t != null; t = t.getCause() == t ? null : t.getCause()) {
      Map<String, Object> info = new LinkedHashMap<String, Object>();
      info.put("errorClass", t.getClass().getName());
      info.put("message", t.getLocalizedMessage());
      List<Map<String, Object>> frames = new ArrayList<Map<String, Object>>();
      for (StackTraceElement e : t.getStackTrace()) {
        Map<String, Object> frame = new LinkedHashMap<String, Object>();
        frame.put("method", e.getClassName() + "." + e.getMethodName());
        // A frame without a source file name is sent with the file "Unknown".
        frame.put("file", e.getFileName() == null ? "Unknown" : e.getFileName());
        frame.put("lineNumber", e.getLineNumber());
        // The config decides from the frame's class name whether the frame is in the project.
        frame.put("inProject", config.inProject(e.getClassName()));
        frames.add(frame);
      }
      info.put("stacktrace", frames);
      exceptions.add(info);
    }
  }

  public String getClassName() {
    return className;
  }

  List<Map<String, Object>> getExceptions() {
    return exceptions;
  }
}
