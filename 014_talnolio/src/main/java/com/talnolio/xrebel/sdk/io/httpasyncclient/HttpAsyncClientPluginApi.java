package com.talnolio.xrebel.sdk.io.httpasyncclient;

/**
 * Callback surface that instrumented async client code calls into; arguments are typed Object
 * because the client classes live in the application's class loader.
 */
public interface HttpAsyncClientPluginApi {

    /**
     * Called when an async HTTP request is started
     *
     * @param request
     * @param method
     */
    void startAsyncRequest(Object request, Object method);

    /**
     * Wraps nio input stream with a read listener
     *
     * @param arg
     * @return
     */
    Object wrapContentDecoder(Object arg);

    /**
     * Records the response content.
     *
     * @param request
     * @param obj
     */
    void writeResponseContent(Object request, Object obj);

    /**
     * Wraps nio output stream so that writes can be recorded
     *
     * @param arg
     * @return
     */
    Object wrapContentEncoder(Object arg);

    /**
     * Records the request content.
     *
     * @param request
     * @param obj
     */
    void writeRequestContent(Object request, Object obj);

    /**
     * Always being called when the response is received.
     *
     * @param proxy
     * @param obj
     */
    void afterReceiveResponse(Object proxy, Object obj);

    /**
     * Always being called when HTTP pipeline is over and all of the resources associated with the method are freed.
     *
     * @param request
     */
    void requestDone(Object request);

    /**
     * Gets exception that might have occurred during HTTP pipe
     *
     * @param request
     * @param throwable
     */
    void registerException(Object request, Exception throwable);
}
