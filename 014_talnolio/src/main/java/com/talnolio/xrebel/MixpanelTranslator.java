/*
 * Singleton that picks the production or staging token from configuration once, at construction,
 * and turns each LicenseEvent into a request through MixpanelEndpoint, using the separately set
 * token field.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventType;

@Singleton
public class MixpanelTranslator {
  private final MixpanelEndpoint endpoint;
  private String token;

  @Inject
  public MixpanelTranslator(XRebelRuntime runtime, RebelConfiguration configuration) {
    if (runtime.isProduction()) {
      endpoint = new MixpanelEndpoint(configuration.mixpanelProductionToken);
    } else {
      endpoint = new MixpanelEndpoint(configuration.mixpanelStagingToken);
    }
  }

  public MixpanelRequest toRequest(LicenseEvent item) {
    // SET events are built without a name, so their null name is never read; any other type calls
    // item.name.getLabel() and needs a non-null name.
    return item.type == MixpanelEventType.SET
      ? endpoint.buildRequest(token, new MixpanelRequest(item.properties))
      : endpoint.buildRequest(token, item.name.getLabel(), new MixpanelRequest(item.properties));
  }

  public void setToken(String token) {
    this.token = token;
  }
}
