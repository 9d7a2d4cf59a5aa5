/*
 * Turns a RemoteEvent into an InternalHttpIOQueryData that pairs the converted HTTP query with the
 * remote request data. The query part goes through an IOQueryProtocolConverter built from the
 * injected converter set. The remote request is read from the event, and a failure there is logged
 * and becomes null.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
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

@Singleton
public class RemoteEventConverter implements ProtocolConverter {

  private static final Logger log = LoggerFactory.getLogger("Remote");

  private final IOQueryProtocolConverter queryConverter;

  @Inject
  public RemoteEventConverter(Set<AbstractIOQueryConverter> converters) {
    // The anonymous subclass wraps conversion in a lock on the query and routes the generic entry
    // point through it.
    queryConverter = new IOQueryProtocolConverter(converters) {
      @Override
      public IOQueryData convert(IOQuery query, CollectorContext ctx) {
        // Holding the query's monitor keeps this conversion mutually exclusive with any other code
        // that synchronizes on the same query.
        synchronized (query) {
          return buildProtocolObject(query, ctx);
        }
      }
      @Override
      public Object toProtocolObject(Object object, CollectorContext ctx) {
        IOQuery query = (IOQuery) object;
        return convert(query, ctx);
      }
    };
  }

  public InternalHttpIOQueryData convert(RemoteEvent event, CollectorContext ctx) {
    InternalRequestDataWire requestDataWire = null;
    try {
      requestDataWire = event.getRemoteRequest();
    } catch (Exception e) {
      // The event is still converted, just without request data.
      log.error("Failed to get remote request for: " + event.remoteId, e);
    }
    // In an ASYNC collector context, a non-null request is rewrapped with the flag set to true.
    // Otherwise it is passed on as read.
    if (requestDataWire != null && ctx.contextType == ContextType.ASYNC) {
      requestDataWire = new InternalRequestDataWire(requestDataWire, true);
    }
    // The cast assumes the converter chosen for a remote event's query returns HttpIOQueryData.
    // Any other result throws ClassCastException.
    return new InternalHttpIOQueryData(
        (HttpIOQueryData) queryConverter.convert(event.query, ctx),
        requestDataWire
    );
  }

  @Override
  public Object toProtocolObject(Object object, CollectorContext ctx) {
    RemoteEvent event = (RemoteEvent) object;
    return convert(event, ctx);
  }

}
