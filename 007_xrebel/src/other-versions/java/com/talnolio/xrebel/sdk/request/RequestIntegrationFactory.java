/*
 * Injector-created singleton whose constructor stores the bound RequestIntegration statically;
 * getInstance returns null until that construction happens.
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
  public RequestIntegrationFactory(RequestIntegration integration) {
    INSTANCE = integration;
  }
}
