package com.talnolio.xrebel.mongodb3.sdk;

import com.talnolio.xrebel.Platform;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.mongodb3.NopMongoCollector;

import java.util.WeakHashMap;

/**
 * Shared static state; access to the WeakHashMap is synchronized on the map itself. Weak keys let
 * a collector go once its class loader is unreachable.
 */
public class CollectorRegistry {

  private static final Logger log = LoggerFactory.getLogger("MongoDB");

  private static final NopMongoCollector NOP_COLLECTOR = new NopMongoCollector();

  private static final WeakHashMap<ClassLoader, MongoDbCollector> collectors = new WeakHashMap<>();

  public static void registerCollector(ClassLoader cl, MongoDbCollector c) {
    synchronized (collectors) {
      collectors.put(cl, c);
    }
  }

  /**
   * An unknown loader gets the shared no-op collector and a warning, so callers never receive
   * null.
   */
  public static MongoDbCollector get(ClassLoader cl) {
    MongoDbCollector c;
    synchronized (collectors) {
      c = collectors.get(cl);
    }
    if (c != null) {
      return c;
    } else {
      log.warn("No MongoDB collector registered for {}", Platform.identityString(cl));
      return NOP_COLLECTOR;
    }
  }
}
