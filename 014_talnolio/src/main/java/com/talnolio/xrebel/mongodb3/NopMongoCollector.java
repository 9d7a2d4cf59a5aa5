/*
 * Collector that discards every callback and reports no current query. CollectorRegistry hands out
 * one shared instance when a class loader has no registered collector.
 */
package com.talnolio.xrebel.mongodb3;

import com.talnolio.xrebel.mongodb3.sdk.MongoDbCollector;
import com.talnolio.xrebel.mongodb3.sdk.XrMongoDBProtocol;

public final class NopMongoCollector implements MongoDbCollector {

  @Override
  public Object getCurrentQuery() {
    // Always null, since nothing is tracked.
    return null;
  }

  @Override
  public void linkThreadToQuery(Object query) {

  }

  @Override
  public void onStartCall(Object query) {

  }

  @Override
  public void onStartCall(Object query, Object extra) {

  }

  @Override
  public void onReturn(Object result) {

  }

  @Override
  public void onEndCall() {

  }

  @Override
  public void onExecute(XrMongoDBProtocol protocol) {

  }

  @Override
  public void onError(Exception e) {

  }

  @Override
  public void onError(Exception e, String namespace) {

  }
}
