package com.talnolio.xrebel.sdk.io.httpcore4;

import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;

import java.io.IOException;

/**
 * Interface that is implemented by plugin module and also used by core module
 * to catch the request data from HttpCore.
 */
public interface HttpCore4Module {

    /**
     * Called from hooked HttpCore classes; arguments are Object because those types belong to the
     * application's class loader.
     */
    void beforeSendRequest(Object arg1, Object arg2);

    void afterSendRequest(Object arg1, Object arg2, Object arg3);

    void beforeReceiveResponse(Object arg);

    void afterReceiveResponse(Object arg1, Object arg2);

    void onError(Object arg1, Object arg2, IOException t);

    /**
     * Gives the request wrapper that HttpCore4Handler implementations receive.
     */
    XrIoHttpRequest getWrapper(Object arg);
}
