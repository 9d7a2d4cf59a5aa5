/*
 * Keeps a bounded, weak-keyed set of objects handed to the static collect method, so the injected
 * singleton can later list, count and remove them.
 */
package com.talnolio.xrebel.memory.roots.sdk;

import com.talnolio.xrebel.bundled.com.google.common.cache.Cache;
import com.talnolio.xrebel.bundled.com.google.common.cache.CacheBuilder;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.util.Map;

@Singleton
public class RootInstances {

  private final static Logger log = LoggerFactory.getLogger("Memory");

  // static access point for collect(Object)
  private static RootInstances INSTANCE;
  private final Cache<Object, Boolean> heap;

  @Inject
  public RootInstances(RebelConfiguration conf) {
    // The cache holds at most conf.rootInstancesMaxSize entries.
    heap = CacheBuilder.newBuilder().initialCapacity(16).maximumSize((long) conf.rootInstancesMaxSize).weakKeys().build();
    // Publishing the instance here is what enables collect; calls made before this constructor
    // runs drop their object silently.
    INSTANCE = this;
  }

  public static void collect(Object o) {
    if (INSTANCE != null) {
      if (o != null) {
        try {
          // Values are only markers; weak keys make Guava compare keys by identity and drop an
          // entry once its key is garbage collected, while the size bound evicts others.
          INSTANCE.heap.put(o, false);
        }
        catch (Exception e) {
          log.error("Unable to collect object: " + e.toString());
        }
      }
    }
  }

  public Map<Object, Boolean> getRoots() {
    return heap.asMap();
  }

  public long size() {
    return heap.size();
  }

  public void invalidate(Object obj) {
    heap.invalidate(obj);
  }

}
