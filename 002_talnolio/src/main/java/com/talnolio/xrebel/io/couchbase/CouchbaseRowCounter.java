/*
 * Works out how many rows or items a Couchbase result holds, either at once or later through a
 * Callable. Known shapes are checked in order: null, List, XrCouchbaseResult, then two client
 * result classes matched by simple name through reflection. Anything unrecognised or failing
 * counts as 0.
 */
package com.talnolio.xrebel.io.couchbase;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.io.couchbase.XrCouchbaseResult;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public class CouchbaseRowCounter {
  private static final Logger log = LoggerFactory.getLogger("Couchbase");

  public static int countRows(Object result) {
    if (result == null) {
      return 0;
    } else if (result instanceof List) {
      return ((List) result).size();
    } else if (result instanceof XrCouchbaseResult) {
      return ((XrCouchbaseResult) result).__xr__getSize();
    } else {
      return countRowsByReflection(result);
    }
  }

  /**
   * Only XrCouchbaseResult gets a callable, and its size is read when call runs, not now. Any
   * other result returns null, which the converter counts as 0.
   */
  public static Callable<Integer> toRowCountCallable(final Object result) {
    if (result instanceof XrCouchbaseResult) {
      return new Callable<Integer>() {
        public Integer compute() throws Exception {
          return ((XrCouchbaseResult) result).__xr__getSize();
        }

        @Override
        public Integer call() throws Exception {
          return compute();
        }
      };
    } else {
      return null;
    }
  }

  private static int countRowsByReflection(Object result) {
    try {
      String className = result.getClass().getSimpleName();

      if ("DefaultN1qlQueryResult".equals(className)) {
        // Reads info().resultCount(). A null count fails on unboxing and, like a missing method,
        // is logged and gives 0.
        return (Integer) invokeNoArgMethod(invokeNoArgMethod(result, "info"), "resultCount");
      } else if ("JsonDocument".equals(className)) {
        Object content = invokeNoArgMethod(result, "content");

        // Collection content counts its elements, so a three-element list gives 3, and any other
        // content, null included, counts as one document.
        if (content instanceof Collection) {
          return ((Collection) content).size();
        } else {
          return 1;
        }
      } else {
        return 0;
      }
    } catch (Exception e) {
      log.error("Failed to get response row count", e);

      return 0;
    }
  }

  private static Object invokeNoArgMethod(Object object, String method) throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    // getMethod finds only public methods, so a non-public one throws NoSuchMethodException.
    return object.getClass().getMethod(method).invoke(object);
  }

  public static Callable<Integer> constantCallable(final int count) {
    return new Callable<Integer>() {
      public Integer compute() throws Exception {
        return count;
      }

      @Override
      public Integer call() throws Exception {
        return compute();
      }
    };
  }
}
