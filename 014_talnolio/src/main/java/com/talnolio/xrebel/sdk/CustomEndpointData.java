/*
 * Request data for an endpoint identified only by a class name and a method name. Both its source
 * info and its summary are built from those two values, and timing is inherited from RequestData.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xhub.protocol.summaries.CustomEndpointSummary;
import com.talnolio.xhub.protocol.summaries.EventSummary;
import com.talnolio.xrebel.sdk.protocol.source.CustomEndpointInfo;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;

public class CustomEndpointData extends RequestData {

  public final String endpointClass;
  public final String endpointMethod;
  
  public CustomEndpointData(String cls, String mtd) {
    super();
    endpointClass = cls;
    endpointMethod = mtd;
  }
  
  @Override
  public SourceInfo toSourceInfo() {
    return new CustomEndpointInfo(endpointClass, endpointMethod);
  }

  @Override
  public EventSummary getSummary(EventMapping eventMapping) {
    return new CustomEndpointSummary(endpointClass, endpointMethod, eventMapping);
  }

}
