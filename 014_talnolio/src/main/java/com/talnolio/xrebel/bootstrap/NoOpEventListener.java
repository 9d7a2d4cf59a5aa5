package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.EventSink;
import com.talnolio.xrebel.LicenseEvent;
import com.talnolio.xrebel.licensing.LicenseManager;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventName;

import java.util.Map;

/**
 * EventSink that drops every event; every method is empty.
 */
public class NoOpEventListener implements EventSink {

    @Override
    public void handleStats(Map<String, Object> data, boolean remote) {}

    @Override
    public void handleMetrics(Map<String, Object> data) {}

    @Override
    public void trackEvent(MixpanelEventName eventName, Map<String, Object> data) {}

    @Override
    public void onRegistered(LicenseEvent event) {}

    @Override
    public void onStart() {}

    @Override
    public void onLicenseChange(LicenseManager licenseManager) {}

    @Override
    public void postInitialize() {}

}
