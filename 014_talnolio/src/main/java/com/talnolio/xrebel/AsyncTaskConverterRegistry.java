/*
 * Dispatches AsyncTask conversion to the converter registered for the task's concrete class. Guice
 * injects every bound AsyncTaskConverter once, the constructor indexes them by getTaskType, and
 * both convert and the untyped toProtocolObject route through that map.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.async.AsyncTask;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.async.AsyncTaskData;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.Map;
import java.util.Set;

@Singleton
public class AsyncTaskConverterRegistry implements ProtocolConverter {

  private static final Logger log = LoggerFactory.getLogger(AsyncTaskConverterRegistry.class);
  private final Map<Class<? extends AsyncTask>, AsyncTaskConverter> converters = MapFactory.newMap();

  @Inject
  public AsyncTaskConverterRegistry(Set<AsyncTaskConverter> converters) {
    for (AsyncTaskConverter converter : converters) {
      log.debug("Registering converter {} for class {}", converter.getClass().getName(), converter.getTaskType().getName());
      // Map.put replaces any earlier entry, so when two converters report the same task type the
      // one iterated later wins.
      this.converters.put(converter.getTaskType(), converter);
    }
  }

  public AsyncTaskData convert(AsyncTask source, RequestContext context) {
    //safety check
    final AsyncTaskConverter converter = this.converters.get(source.getClass());
    if (converter == null) {
        log.error("No suitable converter found for class {}", source.getClass());
        return null;
    }
    return converter.toProtocolObject(source, context);
  }

  @Override
  public Object toProtocolObject(Object input, RequestContext context) {
    return convert((AsyncTask)input, context);
  }
}
