/*
 * Turns IO queries into protocol data by dispatching on the query's runtime class to a registered
 * converter, or to the query itself when it can convert itself. The result is cached on the query,
 * so repeated conversions of the same query return the same object.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.io.FrameworkDetector;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;
import com.talnolio.xrebel.sdk.toprotocol.IOQueryConverter;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.Map;
import java.util.Set;

@Singleton
public class IOQueryProtocolConverter implements ProtocolConverter {

  private static final Logger log = LoggerFactory.getLogger("IO");
  private final Map<Class<? extends IOQuery>, AbstractIOQueryConverter> converters;

  @Inject
  public IOQueryProtocolConverter(Set<AbstractIOQueryConverter> converters) {
    // When two converters report the same source class, the one that comes later in the set's
    // iteration order replaces the earlier one.
    this.converters = MapFactory.newMap();
    for (AbstractIOQueryConverter converter : converters) {
      log.debug("Registering converter {} for class {}", converter.getClass().getName(), converter.getSourceClass().getName());

      this.converters.put(converter.getSourceClass(), converter);
    }
  }

  public IOQueryData convert(IOQuery query, CollectorContext currentContext) {
    // Locking on the query means concurrent callers create the data once; a null result is not
    // cached, so a later call tries again.
    synchronized (query) {
      if (query.protocolObject != null) {
        return query.protocolObject;
      } else {
        query.protocolObject = createProtocolData(query, currentContext);
        return query.protocolObject;
      }
    }
  }

  protected IOQueryData createProtocolData(IOQuery query, CollectorContext currentContext) {
    // The lookup uses the query's exact runtime class, and the query itself is used only when no
    // converter is registered for that class.
    IOQueryConverter converter = converters.get(query.getClass());
    if (converter == null && query instanceof IOQueryConverter) {
      converter = (IOQueryConverter) query;
    }

    if (converter != null) {
      return converter.createProtocolObject(query, FrameworkDetector.detect(query), currentContext);
    } else {
      log.error("No suitable converter found for class {}", query.getClass());
      return null;
    }
  }

  @Override
  public Object toProtocolObject(Object object, CollectorContext currentContext) {
    return convert((IOQuery) object, currentContext);
  }
}
