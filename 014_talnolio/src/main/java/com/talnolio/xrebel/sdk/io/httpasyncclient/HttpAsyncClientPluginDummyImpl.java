/*
 * Implements every HttpAsyncClientPluginApi callback as a no-op that keeps no state. Both wrap
 * methods return their argument unchanged, so a caller can use the result in place of the original
 * decoder or encoder. The remaining methods ignore their arguments.
 */
package com.talnolio.xrebel.sdk.io.httpasyncclient;

public class HttpAsyncClientPluginDummyImpl implements HttpAsyncClientPluginApi {

    @Override
    public void startAsyncRequest(Object arg1, Object arg2) {

    }

    @Override
    public Object wrapContentDecoder(Object arg) {
        return arg;
    }

    @Override
    public void writeResponseContent(Object arg1, Object arg2) {

    }

    @Override
    public Object wrapContentEncoder(Object arg) {
        return arg;
    }

    @Override
    public void writeRequestContent(Object arg1, Object arg2) {

    }

    @Override
    public void afterReceiveResponse(Object arg1, Object arg2) {

    }

    @Override
    public void requestDone(Object arg) {

    }

    @Override
    public void registerException(Object arg1, Exception arg2) {

    }
}
