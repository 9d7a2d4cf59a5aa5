/*
 * Request data for an endpoint named by class and method, reported as a CustomEndpointInfo built
 * from those two names.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.sdk.protocol.CustomEndpointInfo;
import com.talnolio.xrebel.sdk.protocol.SourceInfo;

public class CustomEndpointData extends RequestData {

  public final String endpointClass;
  public final String endpointMethod;

  public CustomEndpointData(String endpointClass, String endpointMethod) {
    this.endpointClass = endpointClass;
    this.endpointMethod = endpointMethod;
  }

  @Override
  public SourceInfo toSourceInfo() {
    return new CustomEndpointInfo(endpointClass, endpointMethod);
  }

}
