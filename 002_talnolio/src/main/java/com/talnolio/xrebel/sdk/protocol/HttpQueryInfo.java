/*
 * Source description of an HTTP exchange in which method and URL are not marked nullable, while
 * headers, body, query parameters and response details are optional. Headers and parameters are
 * held as Pair arrays. The URL serves both as the label and as the only value shown by toString.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

public class HttpQueryInfo extends SourceInfo {

    public final String method;

    public final String url;

    @Nullable
    public final Pair[] requestHeaders;

    @Nullable
    public final String requestBody;

    @Nullable
    public final Pair[] queryParams;

    @Nullable
    public final Pair[] responseHeaders;

    @Nullable
    public final String responseBody;

    @Nullable
    public final Integer responseCode;

    @Nullable
    public final String responseMessage;

    /**
     * Leaves the source type null as well as every field, unlike the public constructors, which
     * tag the object as http.
     */
    private HttpQueryInfo() {
        super();
        this.method = null;
        this.url = null;
        this.requestHeaders = null;
        this.requestBody = null;
        this.queryParams = null;
        this.responseHeaders = null;
        this.responseBody = null;
        this.responseCode = null;
        this.responseMessage = null;
    }

    public HttpQueryInfo(String method, String url, Pair[] requestHeaders, String requestBody, Pair[] queryParams, Pair[] responseHeaders, String responseBody, Integer responseCode, String responseMessage) {
        super(SourceInfoType.http);
        this.method = method;
        this.url = url;
        this.requestHeaders = requestHeaders;
        this.requestBody = requestBody;
        this.queryParams = queryParams;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public HttpQueryInfo(String method, String url) {
        // Builds a request-only description with every optional part left null, including the
        // response code.
        this(method, url, null, null, null, null, null, null, null);
    }

    @Override
    public String toString() {
        return "HttpQueryInfo [url=" + url + "]";
    }

    @Override
    public String labelString() {
        return url;
    }

}
