/*
 * Receives intercepted MongoDB messages, converts each through IOQueryBuilder and adds the result
 * to the shared IOCollector. Two per-thread slots link separate calls. currentQuery is set from
 * outside through setCurrentQuery and is passed to the builder, so a cursor get-more extends that
 * query. lastQuery keeps the query most recently added, so a later registerException can attach an
 * error to it. Nothing is done while the collector is inactive, and runtime failures are logged
 * instead of reaching the instrumented driver call.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQuery;

@Singleton
public final class MongoDBCollector {
  
  private static final Logger log = LoggerFactory.getLogger("MongoDB");
  
  private final IOCollector underlying;
  private final IOQueryBuilder queryBuilder;

  /**
   * Both slots are per thread because each thread's driver calls form their own sequence of
   * messages.
   */
  private final ThreadLocal<MongoDBIOQuery> lastQuery    = new ThreadLocal<MongoDBIOQuery>();
  private final ThreadLocal<MongoDBIOQuery> currentQuery = new ThreadLocal<MongoDBIOQuery>();
  
  @Inject
  public MongoDBCollector(IOCollector underlying, IOQueryBuilder queryBuilder) {
    this.underlying = underlying;
    this.queryBuilder = queryBuilder;
  }

  public void registerOutMessage(XrMongoDBMessage message) {
    registerOutMessage(message, null);
  }

  public void registerOutMessage(XrMongoDBMessage message, Exception exc) {
    if (!underlying.isActive()) {
      return; // skip to save resources
    }
    
    try {
      MongoDBIOQuery query = queryBuilder.toIOQuery(
        message, 
        message.getClass().getClassLoader(), 
        underlying.stackProvider().getStackSnapshot(),
        findCurrentQuery(),
        exc
      );
      
      // Null means the message was folded into the active query as an extra roundtrip.
      if (query == null) {
        return;
      }
      
      // ignore stuff that's of no interest for regular developers
      if ("db.ismaster()".equals(query.body) ||
          "db.buildinfo()".equals(query.body)) {
        // Handshake and server-info commands are dropped before they are stored or remembered.
        return;
      }
      
      underlying.add(query);
      // lastQuery changes only when a query is actually added, so filtered or folded messages
      // leave the previous one in place.
      lastQuery.set(query);
    } catch (RuntimeException e) {
      log.warn("Failed to collect information on MongoDB message: " + message, e);
    }
  }

  public void registerException(Exception exc) {
    IOQuery query = lastQuery.get();
    // Only the first exception is kept. lastQuery is never cleared here, so the exception attaches
    // to whatever query this thread added last.
    if (query != null && query.exception == null) {
      query.exception = exc;
    }
  }
  
  public MongoDBIOQuery findLastQuery() {
    return lastQuery.get();
  }

  public void setCurrentQuery(MongoDBIOQuery query) {
    currentQuery.set(query);
  }
  
  public MongoDBIOQuery findCurrentQuery() {
    return currentQuery.get();
  }
  
}
