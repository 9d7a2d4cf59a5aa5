/*
 * A static INSTANCE is set by the injected constructor. getInstance returns null until the
 * injector builds this factory, and each construction overwrites the instance.
 */
package com.talnolio.xrebel.sdk.request;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;

@Singleton
public class RequestIntegrationFactory {

  private static RequestIntegration INSTANCE;

  public static RequestIntegration getInstance() {
    return INSTANCE;
  }

  @Inject
  public RequestIntegrationFactory(RequestIntegration requestIntegration) {
    INSTANCE = requestIntegration;
  }

}
