/*
 * Implements every EventSink method with an empty body. Tracked events, data sets, license events,
 * flushes, license updates and post-initialization are all accepted and discarded, with nothing
 * queued or sent.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.EventSink;
import com.talnolio.xrebel.LicenseEvent;
import com.talnolio.xrebel.licensing.LicenseManager;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventName;

import java.util.Map;

public class NoOpEventListener implements EventSink {

    @Override
    public void enqueueSet(Map<String, Object> data, boolean remote) {}

    @Override
    public void enqueueSet(Map<String, Object> data) {}

    @Override
    public void track(MixpanelEventName eventName, Map<String, Object> data) {}

    @Override
    public void enqueue(LicenseEvent event) {}

    @Override
    public void flushAsync() {}

    @Override
    public void setLicense(LicenseManager licenseManager) {}

    @Override
    public void postInitialize() {}

}
