/*
 * Gives core modules a shared helper that records a discovered mapping on the root of the current
 * primary request context. It creates the EventMappings holder on first use and appends to it on
 * later calls.
 */
package com.talnolio.xrebel.reqint.mappings;

import com.talnolio.xrebel.http.EventMappings;
import com.talnolio.xrebel.http.ProtocolMappable;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;

public abstract class BaseMappingDiscoveryModule implements CoreModule {

  protected static void registerMapping(ProtocolMappable mapping) {
    // With no primary context, the mapping is silently dropped.
    RequestContext primaryContext = CurrentSinks.getPrimaryContext();
    if (primaryContext != null) {
      RequestContext root = primaryContext.rootContext;
      EventMappings eventMappings = root.getMetadata(EventMappings.class);
      if (eventMappings != null) {
        eventMappings.add(mapping);
      } else {
        root.putMetadata(EventMappings.class, new EventMappings(mapping));
      }
    }
  }

}
