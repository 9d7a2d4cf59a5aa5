/*
 * Wraps error strings into IOIssue objects, one per error in input order, whose stack traces start
 * at a chosen caller frame.
 */
package com.talnolio.xrebel.sdk.io.couchbase;

import com.talnolio.xrebel.sdk.io.IOIssue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CouchbaseErrorToExceptionConverter
{

  public static List<IOIssue> convertErrorsToExceptions(List<String> errors, int stackDepth)
  {
    List<IOIssue> errorList= new ArrayList<>(errors.size());
    for (String error : errors)
    {
      IOIssue ce= new IOIssue(error);
      StackTraceElement[] st= new Throwable().getStackTrace();
      // Index 0 is this method's own frame, so 1 + stackDepth drops it plus stackDepth callers.
      // With depth 0 the trace starts at the direct caller; a start index beyond the stack length
      // throws.
      ce.setStackTrace(Arrays.copyOfRange(st, 1 + stackDepth, st.length));
      ce.getStackTrace();
      errorList.add(ce);
    }
    return errorList;
  }

  public static IOIssue convertErrorToException(String error, int stackDepth)
  {
    // The depth + 1 also skips the frame of this method
    return convertErrorsToExceptions(
        Collections.singletonList(error),
        stackDepth + 1)
        .get(0);
  }

}
