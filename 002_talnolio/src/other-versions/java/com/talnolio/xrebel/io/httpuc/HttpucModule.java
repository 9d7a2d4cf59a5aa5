/*
 * Registers the class-patching hooks that instrument HttpURLConnection at boot. The JDK's internal
 * connection, input stream and streaming output stream classes are registered by Class object, and
 * the WebLogic connection classes by name. The connection hooks receive whether the remote-events
 * plugin is enabled.
 */
package com.talnolio.xrebel.io.httpuc;

import com.talnolio.xrebel.HttpInputStreamCBP;
import com.talnolio.xrebel.HttpURLConnectionCBP;
import com.talnolio.xrebel.PluginEnablementChecker;
import com.talnolio.xrebel.StreamingOutputStreamCBP;
import com.talnolio.xrebel.WeblogicHttpURLConnectionCBP;
import com.talnolio.xrebel.WeblogicHttpsURLConnectionCBP;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.modules.CoreModule;

@Singleton
public class HttpucModule implements CoreModule {

    private final Logger log = LoggerFactory.getLogger(this.getClass().getSimpleName());

    private final PluginEnablementChecker pluginConfig;

    @Inject
    public HttpucModule(PluginEnablementChecker pluginConfig) {
        this.pluginConfig = pluginConfig;
    }

    @Override
    public void initialize(BoottimeServices services) {
        boolean remoteEventsEnabled = pluginConfig.isEnabled(XRebelPluginType.REMOTE_EVENTS);

        // The three JDK lookups share one try, so if one class is missing, the hooks registered
        // before it stay in place, those after it are skipped, and only a warning is logged. The
        // WebLogic hooks below are added either way.
        try {
            services.addBoottimeCBP(Class.forName("sun.net.www.protocol.http.HttpURLConnection"), new HttpURLConnectionCBP(remoteEventsEnabled));
            services.addBoottimeCBP(Class.forName("sun.net.www.protocol.http.HttpURLConnection$HttpInputStream"), new HttpInputStreamCBP());
            services.addBoottimeCBP(Class.forName("sun.net.www.protocol.http.HttpURLConnection$StreamingOutputStream"), new StreamingOutputStreamCBP());
        } catch (ClassNotFoundException e) {
        	log.warn("Failed to pach sun HttpURLConnection", e);
        }

        services.addCBP("weblogic.net.http.HttpURLConnection", new WeblogicHttpURLConnectionCBP(remoteEventsEnabled));
        services.addCBP("weblogic.net.http.HttpsURLConnection", new WeblogicHttpsURLConnectionCBP(remoteEventsEnabled));
    }

}
