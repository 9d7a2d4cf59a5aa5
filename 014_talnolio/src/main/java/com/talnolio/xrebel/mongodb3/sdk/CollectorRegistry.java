/*
 * Process-wide map from class loader to MongoDB collector. Registering stores or replaces the
 * collector for a loader, and lookup returns that collector or falls back to a shared no-op
 * collector with a warning.
 */
package com.talnolio.xrebel.mongodb3.sdk;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.mongodb3.NopMongoCollector;
import com.talnolio.xrebel.Platform;

import java.util.WeakHashMap;

public class CollectorRegistry {
  private static final Logger log = LoggerFactory.getLogger("MongoDB");

  private static final NopMongoCollector NOP_COLLECTOR = new NopMongoCollector();
  /**
   * Weak keys let a class loader be collected along with its collector. Access is
   * synchronized on the map.
   */
  private static final WeakHashMap<ClassLoader, MongoDbCollector> collectors = new WeakHashMap<ClassLoader, MongoDbCollector>();

  public static void registerCollector(ClassLoader cl, MongoDbCollector collector) {
    synchronized (collectors) {
      collectors.put(cl, collector);
    }
  }

  public static MongoDbCollector get(ClassLoader cl) {
    MongoDbCollector collector;
    synchronized (collectors) {
      // Only the map read is locked; the warning and the return happen outside the lock.
      collector = collectors.get(cl);
    }
    if (collector != null) return collector;
    // A miss logs on every call, not just the first one.
    log.warn("No MongoDB collector registered for {}", Platform.identityString(cl));
    return NOP_COLLECTOR;
  }
}
