package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.ThrowableData;
import com.talnolio.xrebel.sdk.protocol.ThrowableDataWire;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the throwables recorded in a request in wire form (RequestDataConverter's exceptions).
 */
@Singleton
public class ThrowableCollector {

  /**
   * One wire entry per ThrowableData of the context, in the order getElements gives them. The list
   * is empty when the request recorded none.
   */
  public List<ThrowableDataWire> collect(RequestContext context, ThrowableDataConverter converter) {
    List<ThrowableDataWire> result = new ArrayList<ThrowableDataWire>();
    for (ThrowableData throwable : context.getElements(ThrowableData.class)) {
      result.add(converter.convert(throwable, context));
    }
    return result;
  }
}
