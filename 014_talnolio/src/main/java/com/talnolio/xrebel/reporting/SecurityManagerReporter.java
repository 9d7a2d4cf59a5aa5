/*
 * Enqueues a single security-manager-enabled track event when lazy initialization runs and
 * FeatureFlags reports a security manager, and otherwise does nothing.
 */
package com.talnolio.xrebel.reporting;

import com.talnolio.xrebel.FeatureFlags;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.LazyInitializable;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventFrontend;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventName;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventType;

@Singleton
public class SecurityManagerReporter implements LazyInitializable {

  private static final Logger log = LoggerFactory.getLogger("Reporting");
  private final EventQueue eventSender;

  @Inject
  public SecurityManagerReporter(EventQueue eventSender) {
    this.eventSender = eventSender;
  }

  @Override
  public void lazyInitialize() {
    log.trace("Entered LazyInitialize for sending Statistics event");
    reportSecurityManagerEnabled();
  }

  private void reportSecurityManagerEnabled() {
    // The check happens once per lazyInitialize call, so no event is queued if a security manager
    // appears later.
    if (FeatureFlags.hasSecurityManager()) {
      log.debug("Reporting 'Security manager enabled' to Mixpanel");
      eventSender.enqueue(new MixpanelEventFrontend(MixpanelEventType.TRACK, MixpanelEventName.SECURITY_MANAGER_ENABLED, null));
    }
  }
}
