/*
 * Extends a collector context with the data of the request or job it covers, optional application
 * package info, and a small per-class metadata map. The request id becomes the context id, or a
 * generated id is used when it is null. The factory methods build either an OTHER context from a
 * thread name and start time, or an HTTP context from request fields.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.NoContextData;
import com.talnolio.xrebel.sdk.RequestData;

import java.util.HashMap;
import java.util.Map;

public class RequestContext extends CollectorContext {

    public final RequestData requestData;

    @Nullable
    public final AppPackageInfo appPackageInfo;

    /**
     * Accessed only while holding this context's lock.
     */
    public volatile Map<Class<?>, Object> metadata;

    public RequestContext(RequestData requestData, ContextType contextType, AppPackageInfo appPackageInfo) {
        super(contextType, requestData.requestId);
        this.requestData = requestData;
        this.appPackageInfo = appPackageInfo;
    }

    /**
     * OTHER is not primary, so such a context can run on a thread alongside its primary context.
     */
    public static RequestContext createOtherContext(String threadName, long initialMillis) {
        return new RequestContext(new NoContextData(threadName, initialMillis), ContextType.OTHER, null);
    }

    public static RequestContext createHttpRequestContext(String requestId, String requestUrl, String method,
                                                          String remoteAddr, String remoteUser, String queryString,
                                                          int port, boolean secure, Object rootNode, AppPackageInfo packageInfo) {
        return new RequestContext(new HttpRequestData(requestId, requestUrl, method, remoteAddr, remoteUser, queryString, port, secure, rootNode)
            , ContextType.HTTP
            , packageInfo);
    }


    /**
     * The map is created on the first put, sized for one entry; a second put for the same class
     * replaces the earlier value.
     */
    public synchronized <T> void putMetadata(Class<? super T> type, T metadata) {
        if (this.metadata == null) {
            this.metadata = new HashMap<Class<?>, Object>(1);
        }
        this.metadata.put(type, metadata);
    }

    /**
     * Returns null when nothing was stored for the class; the cast is unchecked, so the caller's
     * expected type must match what was stored.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getMetadata(Class<? super T> type) {
        return (T) (metadata == null ? null : metadata.get(type));
    }

}
