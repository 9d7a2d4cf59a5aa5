/*
 * Counts rows in Couchbase call results, either at once with rowCountOf or lazily through a
 * Callable used as CouchbaseIOQuery's rowCountSource. Direct counting tries a List, then the
 * XrCouchbaseResult interface, then reflection on two client result classes matched by simple
 * name. Failures are logged and counted as zero.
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

  private static final Logger logger = LoggerFactory.getLogger("Couchbase");
  
  public static int rowCountOf(Object response) {
    int rowCount = 0;
    if (response == null) {
      rowCount = 0;
    } else if (response instanceof List<?>) {
      rowCount = ((List<?>) response).size();
    } else if (response instanceof XrCouchbaseResult) {
      rowCount = ((XrCouchbaseResult) response).__xr__getSize();
    } else {
      // Matching here is by simple class name, so any other result type counts as 0.
      rowCount = reflectiveRowCount(response);
    }
    return rowCount;    
  }
  
  public static Callable<Integer> rowCountCallable(final Object result) {
    // Only XrCouchbaseResult values get a callable; anything else gets null, which the converter
    // reads as zero rows.
    if (result instanceof XrCouchbaseResult) {
      // The size is read each time call runs, not when the callable is created.
      return new Callable() {
        public Integer getCount() throws Exception {
          return ((XrCouchbaseResult) result).__xr__getSize();
        }
        @Override
        public Object call() throws Exception {
          return getCount();
        }
      };
    }
    return null;
  }
  
  private static int reflectiveRowCount(Object response) {
    int rowCount = 0;
    try {
      String typeName = response.getClass().getSimpleName();
      if ("DefaultN1qlQueryResult".equals(typeName)) {
        // N1QL results report resultCount from their info object, and a JsonDocument counts as its
        // content's size if the content is a Collection, otherwise as 1.
        rowCount = (Integer) invokeGetter(invokeGetter(response, "info"), "resultCount");
      } else if ("JsonDocument".equals(typeName)) {
        Object content = invokeGetter(response, "content");
        rowCount = content instanceof Collection ? ((Collection)content).size() : 1;
      }
    } catch (Exception e) {
      logger.error("Failed to get response row count", e);
    }
    return rowCount;
  }
  
  private static Object invokeGetter(Object toInvokeOn, String getter) throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    // getMethod finds only public getters, and any lookup or call failure propagates to the catch
    // in reflectiveRowCount.
    return toInvokeOn.getClass().getMethod(getter).invoke(toInvokeOn);
  }

  public static Callable<Integer> constantCallable(final int count) {
    // Returns the fixed count on every call, for callers that already know the number.
    return new Callable() {
      public Integer getCount() throws Exception {
        return count;
      }
      @Override
      public Object call() throws Exception {
        return getCount();
      }
    };
    
  }

}
