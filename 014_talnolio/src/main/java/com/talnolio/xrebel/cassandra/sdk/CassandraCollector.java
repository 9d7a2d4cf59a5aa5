/*
 * Turns instrumented Cassandra driver requests into CassandraIOQuery records and hands them to the
 * injected IOCollector. registerTimedRequest unwraps an XrTimedRequest into its statement and time
 * and passes them to registerQuery. registerQuery builds either a single Statement or a Batch,
 * each with the current stack snapshot, the driver tag, and the caller's index and exception.
 * Unsupported objects are logged and skipped, and any Exception raised during registration is
 * logged rather than rethrown.
 */
package com.talnolio.xrebel.cassandra.sdk;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.CassandraIOQuery;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class CassandraCollector
{
  private static final Logger log = LoggerFactory.getLogger("Cassandra");
  private final IOCollector underlying;
  
  @Inject
  public CassandraCollector(IOCollector underlying)
  {
    this.underlying = underlying;
  }
  
  public void registerTimedRequest(Object requestHandler, int userPropsIndex, Exception exception)
  {
    // A null handler returns silently, with nothing logged.
    if (requestHandler == null) {
      return;
    }
    try
    {
      if ((requestHandler instanceof XrTimedRequest)) {
        XrTimedRequest transformed = (XrTimedRequest)requestHandler;
        registerQuery(transformed.__xr__getStatement(), transformed.__xr__getTime(), userPropsIndex, exception);
      } else {
        log.info("Unsupported requestHandler: " + requestHandler);
      }
    }
    catch (Exception e)
    {
      log.error("Failed to register query: ", e);
    }
  }
  
  public void registerQuery(Object statement, TimeMeasurement time, int userPropsIndex, Exception exception) {
    // An inactive collector returns before any type check or stack capture, so nothing is logged
    // either.
    if (!this.underlying.isActive())
      return;
    try {
      if ((statement instanceof XrCassandraStatement)) {
        XrCassandraStatement cassandraStatement = (XrCassandraStatement)statement;
        this.underlying.add(new CassandraIOQuery(time, new CassandraIOQuery.Statement(cassandraStatement.__xr__getQueryString(), 

          paramsToString(cassandraStatement)), 
          this.underlying.stackProvider().getStackSnapshot(), "com.datastax.driver", userPropsIndex, exception));
      } else if ((statement instanceof XrCassandraBatchStatement)) {
        XrCassandraBatchStatement batchStatement = (XrCassandraBatchStatement)statement;
        List<CassandraIOQuery.Statement> batchElements = new ArrayList();
        // Elements that are not XrCassandraStatement are logged and left out, so the recorded
        // batch may hold fewer elements than the driver's batch, or none.
        for (Object rawElement : batchStatement.__xr__getStatements()) {
          if ((rawElement instanceof XrCassandraStatement)) {
            XrCassandraStatement element = (XrCassandraStatement)rawElement;
            batchElements.add(new CassandraIOQuery.Statement(element.__xr__getQueryString(), paramsToString(element)));
          } else {
            log.info("Non supported query reported: " + rawElement);
          }
        }
        this.underlying.add(new CassandraIOQuery(time, new CassandraIOQuery.Batch(batchElements), 
          this.underlying.stackProvider().getStackSnapshot(), "com.datastax.driver", userPropsIndex, exception));
      } else {
        log.info("Non supported query reported: " + statement);
      }
    }
    catch (Exception e) {
      log.error("Failed to register query: ", e);
    }
  }
  
  /**
   * Renders each bound parameter in index order: strings are wrapped in single quotes and
   * everything else goes through String.valueOf, so abc becomes 'abc', 42 becomes "42" and null
   * becomes "null".
   */
  private String[] paramsToString(XrCassandraStatement statement)
  {
    int paramsLength = statement.__xr__getParamsLength();
    String[] result = new String[paramsLength];
    for (int i = 0; i < paramsLength; i++) {
      Object value = statement.__xr__getObjectValue(i);
      if ((value instanceof String)) {
        value = "'" + value + "'";
      }
      result[i] = String.valueOf(value);
    }
    return result;
  }
}
