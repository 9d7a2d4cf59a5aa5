/*
 * Names the data-access framework behind a query by scanning its call stack for the first frame
 * whose class name starts with one of a fixed set of package prefixes. detect prefers the resolved
 * StackTraceElement array and falls back to the raw stack of method ids when that array is null.
 * Both paths return null when no frame matches.
 */
package com.talnolio.xrebel.io;

import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.util.PrimitiveLongIterator;

import java.util.HashMap;
import java.util.Map;

/**
 * Attempts to detect queries originating from well known database frameworks.
 */
public final class FrameworkDetector {

  /**
   * Maps each package prefix to a framework display name; no prefix here is a prefix of another,
   * so map iteration order cannot change which name a frame yields.
   */
  private static final Map<String, String> frameworksByPackage = new HashMap<String, String>();

  static {
    frameworksByPackage.put("org.hibernate", "Hibernate");
    frameworksByPackage.put("org.eclipse.persistence", "EclipseLink");
    frameworksByPackage.put("org.apache.openjpa", "OpenJPA");

    frameworksByPackage.put("org.springframework.jdbc", "Spring JDBC");
    frameworksByPackage.put("org.springframework.data", "Spring Data");
    frameworksByPackage.put("com.couchbase.client.spring.cache", "Spring Cache");

    frameworksByPackage.put("org.apache.ibatis", "MyBatis");
  }

  public static String detect(IOQuery query) {
    StackTraceBuilder builder = query.stackBuilder;
    StackTraceElement[] stack = builder.get();
    return stack != null ? detectFromElements(stack) : detectFromBuilder(builder);
  }

  private static String detectFromBuilder(StackTraceBuilder builder) {
    PrimitiveLongIterator it = builder.getRawStack();
    while (it.hasNext()) {
      MethodInfo method = builder.getMethodInfo(it.next());
      for (Map.Entry<String, String> entry : frameworksByPackage.entrySet()) {
        // Frames whose class name is not resolved are skipped rather than matched.
        if (method.className != null && method.className.startsWith(entry.getKey())) {
          return entry.getValue();
        }
      }
    }
    return null;
  }

  private static String detectFromElements(StackTraceElement[] stack) {
    for (StackTraceElement element : stack) {
      for (Map.Entry<String, String> entry : frameworksByPackage.entrySet()) {
        if (element.getClassName().startsWith(entry.getKey())) {
          return entry.getValue();
        }
      }
    }
    return null;
  }

}
