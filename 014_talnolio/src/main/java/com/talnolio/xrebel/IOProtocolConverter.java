/*
 * Turns captured IO queries into protocol IOEvent objects by dispatching each one to the
 * IOQueryConverter registered for the query's concrete class. The injected converter set is
 * indexed once, at construction. toProtocolObject and toIOEvent lock on the query and reuse any
 * event already stored in its protocolObject field. Otherwise they call convertQuery, which
 * unwraps a stub before looking up the converter.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.IOQueryStub;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.Map;
import java.util.Set;

@Singleton
public class IOProtocolConverter implements ProtocolConverter {

  private static final Logger logger = LoggerFactory.getLogger("IO");

  /**
   * Keyed by the exact class each converter reports; the lookup uses getClass(), so a subclass of
   * a registered query type finds no converter.
   */
  private final Map<Class<? extends IOQuery>, IOQueryConverter> converters = MapFactory.newMap();

  @Inject
  public IOProtocolConverter(Set<IOQueryConverter> converters) {
    for (IOQueryConverter converter : converters) {
      logger.debug("Registering converter {} for class {}", converter.getClass().getName(), converter.getQueryType().getName());
      // If two converters report the same query type, the one registered later replaces the
      // earlier.
      this.converters.put(converter.getQueryType(), converter);
    }
  }

  public IOEvent toIOEvent(IOQuery ioQuery, RequestContext context) {
    // Locking on the query itself keeps two threads from converting the same query twice or seeing
    // a half-written protocolObject.
    synchronized (ioQuery) {
      // query may already be converted
      if (ioQuery.protocolObject != null) return ioQuery.protocolObject;

      // store the converted object to IOQuery so we don't have to convert it again.
      ioQuery.protocolObject = convertQuery(ioQuery, context);
      return ioQuery.protocolObject;
    }
  }

  protected IOEvent convertQuery(IOQuery ioQuery, RequestContext context) {
    IOQuery finalIOQuery;
    // A stub stands in for a query whose final form is fetched here, so dispatch uses the final
    // query's class.
    if (ioQuery instanceof IOQueryStub) {
      finalIOQuery = ((IOQueryStub) ioQuery).getFinalIOQuery();
    } else {
      finalIOQuery = ioQuery;
    }
    IOQueryConverter converter = converters.get(finalIOQuery.getClass());
    if (converter == null) {
      logger.error("No suitable converter found for class {}", finalIOQuery.getClass());
      // Returning null also stores null in protocolObject, so a later call tries the conversion
      // again.
      return null;
    }
    return (IOEvent) converter.toProtocolObject(finalIOQuery, context);
  }

  @Override
  public Object toProtocolObject(Object internalObject, RequestContext context) {
    return toIOEvent((IOQuery) internalObject, context);
  }
}
