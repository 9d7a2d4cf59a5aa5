/*
 * Defines callbacks around one request execution: beforeExecute first, then afterExecute or
 * executionError. Two stream wrappers return the stream that callers should use in place of the
 * one they passed in. DUMMY is a shared instance that records nothing.
 */
package com.talnolio.xrebel.sdk.io.httpclient3;

import java.io.InputStream;
import java.io.OutputStream;

public interface HttpClient3PluginApi {

    void beforeExecute(Object request, Object arg2);

    void afterExecute(Object request);

    void executionError(Object request, Exception throwable);

    InputStream wrapInputStream(Object request, InputStream is);

    OutputStream wrapOutputStream(Object request, OutputStream os);

    /**
     * Holds no state, so this one instance can serve any number of callers; both wrappers hand
     * back the same stream object they receive.
     */
    HttpClient3PluginApi DUMMY = new HttpClient3PluginApi() {
        public void beforeExecute(Object request, Object arg2) {
        }

        public void afterExecute(Object request) {
        }

        public void executionError(Object request, Exception throwable) {
        }

        public InputStream wrapInputStream(Object request, InputStream is) {
            return is;
        }

        public OutputStream wrapOutputStream(Object request, OutputStream os) {
            return os;
        }
    };
}
