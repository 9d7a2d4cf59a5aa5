/*
 * Passes RMI lookup and invocation events to the IO manager as IOQuery records, but only while the
 * manager is active. When it is inactive, no query is built, which skips the reflection and stack
 * snapshot that IOQueryBuilder would otherwise do.
 */
package com.talnolio.xrebel.rmi.sdk;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.lang.reflect.Method;

@Singleton
public class RMICollector 
{
  private final IOManager underlying;
  private final IOQueryBuilder queryBuilder;
  
  @Inject
  public RMICollector(IOManager underlying, IOQueryBuilder builder) {
    this.underlying = underlying;
    this.queryBuilder = builder; 
  }

  public void registerRemoteObjectInvocation(Object obj, Method method, Object[] args, Object result, TimeMeasurement tm, Exception exception) {
    // The active check is made separately for each event, so events that arrive while the manager
    // is inactive are dropped rather than queued.
    if (underlying.isActive()) {
    	IOQuery query = queryBuilder.toIOQuery(obj, method, args, result, tm, exception);
      underlying.add(query);
    }
  }
  
  public void registerRemoteObjectLookup(String serviceName, Object registry, Object invoker, TimeMeasurement tm, Exception exception) {
    if (underlying.isActive()) {
      IOQuery query = queryBuilder.createRMILookup(serviceName, registry, invoker, tm, exception);
      underlying.add(query);
    }
  }
}
