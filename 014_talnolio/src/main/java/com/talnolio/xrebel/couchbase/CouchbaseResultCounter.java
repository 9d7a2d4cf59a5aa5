/*
 * Works out how many rows a Couchbase call returned, either at once through countRows or later
 * through a Callable. countRows checks for null, List and XrCouchbaseResult in turn, then falls
 * back to reflection on two SDK classes recognised by simple name. Reflection failures are logged
 * and counted as zero.
 */
package com.talnolio.xrebel.couchbase;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseResult;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public class CouchbaseResultCounter {

  private static final Logger LOG = LoggerFactory.getLogger("Couchbase");

  public static int countRows(Object result) {
    if (result == null) {
      return 0;
    } else if (result instanceof List<?>) {
      return ((List<?>) result).size();
    } else if (result instanceof XrCouchbaseResult) {
      return ((XrCouchbaseResult) result).__xr__getSize();
    } else {
      return countRowsReflective(result);
    }
  }

  /**
   * The size is read when call() runs, not now. Any result that is not an XrCouchbaseResult, null
   * included, gives null, so callers need a fallback such as constantCallable.
   */
  public static Callable<Integer> sizeCallable(final Object result) {
    if (result instanceof XrCouchbaseResult) {
      return new Callable<Integer>() {
        @Override
        public Integer call() throws Exception {
          return ((XrCouchbaseResult) result).__xr__getSize();
        }
      };
    } else {
      return null;
    }
  }

  private static int countRowsReflective(Object result) {
    try {
      String resultClassName = result.getClass().getSimpleName();

      // Matching uses the simple name only, so a class with the same name in any package is
      // treated alike. The count is info().resultCount(); a null or non-Integer value throws, is
      // caught and gives 0.
      if ("DefaultN1qlQueryResult".equals(resultClassName)) {
        Object info = invokeNoArgGetter(result, "info");
        Object resultCount = invokeNoArgGetter(info, "resultCount");

        return (Integer) resultCount;
      } else if ("JsonDocument".equals(resultClassName)) {
        Object content = invokeNoArgGetter(result, "content");

        // Collection content counts its elements; any other content, including null, counts as one
        // document.
        if (content instanceof Collection<?>) {
          return ((Collection<?>) content).size();
        } else {
          return 1;
        }
      } else {
        return 0;
      }
    } catch (Exception e) {
      LOG.error("Failed to get response row count", e);
      return 0;
    }
  }

  private static Object invokeNoArgGetter(Object instance, String getterName)
      throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException,
      NoSuchMethodException {
    // getMethod finds only public methods, inherited ones included.
    return instance.getClass().getMethod(getterName).invoke(instance);
  }

  public static Callable<Integer> constantCallable(final int value) {
    return new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        return value;
      }
    };
  }

}
