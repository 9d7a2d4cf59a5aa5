/*
 * Receives outgoing MongoDB driver messages and records them as IO queries while the underlying
 * `IOCollector` is active. Each message is converted by `IOQueryBuilder`. Null results (get-more
 * folded into an earlier query) and the `ismaster`/`buildinfo` commands are dropped, and the rest
 * are added to the collector and remembered as the thread's last query. Two thread-locals carry
 * state between calls: `lastQuery` receives a later exception through `registerException`, and
 * `currentQuery`, set through `setCurrentQuery`, is where `IOQueryBuilder` folds get-more
 * roundtrips.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQuery;

@Singleton
public final class MongoDBCollector {
  private static final Logger log = LoggerFactory.getLogger("MongoDB");
  private static MongoDBCollector INSTANCE;

  public static MongoDBCollector getInstance() {
    return INSTANCE;
  }

  private final IOCollector underlying;
  private final IOQueryBuilder queryBuilder;

  /**
   * Thread-local, so concurrent driver calls on different threads never attach exceptions or
   * roundtrips to each other's queries.
   */
  private final ThreadLocal<MongoDBIOQuery> lastQuery = new ThreadLocal<MongoDBIOQuery>();
  private final ThreadLocal<MongoDBIOQuery> currentQuery = new ThreadLocal<MongoDBIOQuery>();

  @Inject
  public MongoDBCollector(IOCollector underlying, IOQueryBuilder queryBuilder) {
    this.underlying = underlying;
    this.queryBuilder = queryBuilder;
    INSTANCE = this;
  }

  public void registerOutMessage(XrMongoDBMessage extendedOutMessage) {
    registerOutMessage(extendedOutMessage, null);
  }

  public void registerOutMessage(XrMongoDBMessage extendedOutMessage, Exception e) {
    // When collection is inactive, nothing is converted, not even the stack trace.
    if (!underlying.isActive()) {
      return;
    }
    try {
      MongoDBIOQuery query = queryBuilder.toIOQuery(
          /* message               */ extendedOutMessage,
          /* classLoader           */ extendedOutMessage.getClass().getClassLoader(),
          /* stackProvider         */ underlying.stackProvider().getStackTrace(),
          /* ex                    */ e
      );
      if (query == null) {
        return;
      }
      // These exact texts are what `handleQueryOp` produces for `{ismaster: 1}` and `{buildinfo:
      // 1}`.
      if ("db.ismaster()".equals(query.processedQuery) || "db.buildinfo()".equals(query.processedQuery)) { // ignore internal commands
        return;
      }
      underlying.add(query);
      lastQuery.set(query);
    }
    catch (RuntimeException e2) {
      log.warn("Failed to collect information on MongoDB message: " + extendedOutMessage, e2);
    }
  }

  public void registerException(Exception exception) {
    IOQuery query = lastQuery.get();
    // Only the first exception is kept; later ones for the same query are ignored.
    if (query != null && query.exception == null) {
      query.exception = exception;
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
