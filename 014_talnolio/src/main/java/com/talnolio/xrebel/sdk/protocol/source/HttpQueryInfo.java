/*
 * Holds one HTTP request and its response as immutable public fields: method, URL, context path,
 * request and response headers, query parameters, bodies, status code and message. Only method and
 * URL are needed by the short constructor, and every annotated field may be null. The URL serves
 * as both the label and the toString text.
 */
package com.talnolio.xrebel.sdk.protocol.source;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.sdk.protocol.Pair;

public class HttpQueryInfo extends SourceInfo
{
	public final String method;
	public final String url;
	public final String contextPath;
	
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
	 * Private, so only reflection can reach it. Every field and the inherited type stay null.
	 */
	private HttpQueryInfo()
	{
		super();
		this.method = null;
		this.url = null;
		this.contextPath = null;
		this.requestHeaders = null;
		this.requestBody = null;
		this.queryParams = null;
		this.responseHeaders = null;
		this.responseBody = null;
		this.responseCode = null;
		this.responseMessage = null;
	}

	/**
	 * Arrays are stored by reference, not copied, so later changes by the caller show through this
	 * object. The order is request data first, then response data.
	 */
	public HttpQueryInfo(String method, String url, String contextPath, Pair[] requestHeaders, String requestBody,
					Pair[] queryParams, Pair[] responseHeaders, String responseBody, Integer responseCode,
					String responseMessage)
	{
		super(SourceInfoType.http);
		this.method = method;
		this.url = url;
		this.contextPath = contextPath;
		this.requestHeaders = requestHeaders;
		this.requestBody = requestBody;
		this.queryParams = queryParams;
		this.responseHeaders = responseHeaders;
		this.responseBody = responseBody;
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	public HttpQueryInfo(String method, String url)
	{
		// The context path defaults to the literal "undefined" rather than null, while all header,
		// body, parameter and response details stay null.
		this(method, url, "undefined", null, null, null, null, null, null, null);
	}

	@Override
	public String toString()
	{
		return "HttpQueryInfo [url=" + url + "]";
	}

	@Override
	public String labelString()
	{
		return url;
	}

}
