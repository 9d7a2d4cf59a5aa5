/*
 * Turns a RemoteEvent into InternalHttpIOQueryData by pairing its converted I/O query with the
 * remote request data it carries. An anonymous IOQueryProtocolConverter, built from the injected
 * query converters, converts the query while holding the query's monitor. The remote request is
 * fetched separately; a failure there is logged and leaves it null. For asynchronous collector
 * contexts the request is adjusted before pairing.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.ContextType;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.RemoteEvent;
import com.talnolio.xrebel.sdk.protocol.HttpIOQueryData;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.protocol.internal.InternalHttpIOQueryData;
import com.talnolio.xrebel.sdk.protocol.internal.InternalRequestDataWire;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.Set;

/**
 * Converter for remote events: the I/O query data together with the nested remote request.
 */
@Singleton
public class RemoteIOQueryEventConverter implements ProtocolConverter {
  private static final Logger LOG = LoggerFactory.getLogger("Remote");

  /**
   * Holds the query's monitor during createProtocolData, which excludes any other code that
   * synchronizes on the same query object.
   */
  private final IOQueryProtocolConverter converter;

  @Inject
  public RemoteIOQueryEventConverter(Set<AbstractIOQueryConverter> queryConverters) {
    converter = new IOQueryProtocolConverter(queryConverters) {
      @Override
      public IOQueryData convert(IOQuery query, CollectorContext collectorContext) {
        synchronized (query) {
          return createProtocolData(query, collectorContext);
        }
      }

      @Override
      public Object toProtocolObject(Object syncedOb, CollectorContext collectorContext) {
        // Routes object-typed calls to the synchronized convert, so both entry points take the
        // lock.
        return convert((IOQuery) syncedOb, collectorContext);
      }
    };
  }

  public InternalHttpIOQueryData convertEvent(RemoteEvent event, CollectorContext collectorContext) {
    InternalRequestDataWire remote = null;
    try {
      // Any exception from getRemoteRequest is logged with the event's remoteId. The event is
      // still converted, with a null remote part.
      remote = event.getRemoteRequest();
    } catch (Exception e) {
      LOG.error("Failed to get remote request for: " + event.remoteId, e);
    }

    if (remote != null && collectorContext.contextType == ContextType.ASYNC) {
      remote = new InternalRequestDataWire(remote, true); // clone and set the asynchronous flag
    }
    // The cast requires the query converters to produce HttpIOQueryData for this query; any other
    // IOQueryData subtype throws ClassCastException.
    return new InternalHttpIOQueryData((HttpIOQueryData) converter.convert(event.query, collectorContext), remote);
  }

  @Override
  public Object toProtocolObject(Object obj, CollectorContext collectorContext) {
    // obj must be a RemoteEvent, or the cast throws.
    return convertEvent((RemoteEvent) obj, collectorContext);
  }
}
