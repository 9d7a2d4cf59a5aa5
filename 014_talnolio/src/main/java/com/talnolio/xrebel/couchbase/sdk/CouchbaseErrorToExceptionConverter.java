/*
 * Turns error message strings into IOIssue objects whose stack traces start at a chosen caller
 * instead of inside this converter. Each message gets its own IOIssue, in input order, each with a
 * freshly captured trace.
 */
package com.talnolio.xrebel.couchbase.sdk;

import com.talnolio.xrebel.sdk.io.IOIssue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CouchbaseErrorToExceptionConverter {

  /**
   * stackTraceOffset is the number of extra frames to drop after this method's own frame. If it
   * exceeds the captured depth, copyOfRange throws IllegalArgumentException.
   */
  public static List<IOIssue> convertErrorsToExceptions(List<String> messages, int stackTraceOffset) {
    List<IOIssue> result = new ArrayList<>(messages.size());
    for (String message : messages) {
      IOIssue ex = new IOIssue(message);
      StackTraceElement[] stackTrace = new Throwable().getStackTrace();
      /* offset of 1 removes the entry of this method */
      stackTrace = Arrays.copyOfRange(stackTrace, 1 + stackTraceOffset, stackTrace.length);
      ex.setStackTrace(stackTrace);
      ex.getStackTrace();
      result.add(ex);
    }
    return result;
  }

  public static IOIssue convertErrorToException(String message, int stackTraceOffset) {
    /* offset of 1 removes the entry of this method */
    return CouchbaseErrorToExceptionConverter.convertErrorsToExceptions(Collections.singletonList(message), stackTraceOffset + 1)
        .get(0);
  }
}
