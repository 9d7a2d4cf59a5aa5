/*
 * Lets an optionally injected WebServiceCallInterceptor add headers to an outgoing URLConnection
 * through an adapter that maps setHeader onto setRequestProperty. The constructor stores the
 * instance in a static field for getInstance, which returns null before construction.
 */
package com.talnolio.xrebel.sdk.remote;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallInterceptor;
import com.talnolio.xrebel.sdk.io.http.XrHttpRequest;

import java.net.URLConnection;
import java.util.UUID;

@Singleton
public class RemoteEventServiceUtils {

    private static RemoteEventServiceUtils INSTANCE;

    @Inject(optional = true)
    private WebServiceCallInterceptor callInterceptor;

    public RemoteEventServiceUtils() {
        INSTANCE = this;
    }

    public static RemoteEventServiceUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Does nothing without an interceptor. Headers must be set before the connection is connected.
     */
    public void beforeCall(URLConnection con, UUID eventId) {
        if (callInterceptor != null) {
            callInterceptor.beforeCall(new WrappedURLConnection(con), eventId);
        }
    }

    private static class WrappedURLConnection implements XrHttpRequest {
        final URLConnection conn;

        WrappedURLConnection(URLConnection conn) { this.conn = conn; }

        @Override
        public void setHeader(String name, String value) {
            conn.setRequestProperty(name, value);
        }
    }
}
