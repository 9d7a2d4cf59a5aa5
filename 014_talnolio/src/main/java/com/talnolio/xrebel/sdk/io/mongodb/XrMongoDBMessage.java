package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.sdk.time.TimeMeasurement;

/**
 * Implemented by the driver 2 message classes that the Mongo message patchers instrument; the
 * collector reads an operation from them.
 */
public interface XrMongoDBMessage {
  /**
   * The __xr__ prefix keeps these names apart from the patched class's own methods.
   */
  TimeMeasurement __xr__time();

  XrOpCode __xr__opCode();

  String __xr__collectionName();

  Object __xr__query();

  Object __xr__objects();

  int __xr__resultCount();
}
