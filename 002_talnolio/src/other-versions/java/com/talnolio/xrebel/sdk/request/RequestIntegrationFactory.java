/*
 * Exposes the injected RequestIntegration through a static getter: the singleton's constructor
 * stores it, so getInstance returns null until the injector has built this class.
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
