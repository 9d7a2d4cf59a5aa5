/*
 * Records the response headers, content type and status of the current HTTP request into its
 * HttpRequestData, and passes every call on to an optional nested interceptor. Each recording
 * method first looks up the request data through RequestInfoManager and records nothing when there
 * is none. It then delegates to the nested interceptor when one was given, or else returns the
 * original value unchanged. Stream, writer, output and content-length calls are only passed
 * through, and the injection manager is null without a nested interceptor.
 */
package com.talnolio.xrebel.sdk.reqint;

import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.http.InjectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HttpServletResponseInterceptorImpl implements HttpServletResponseInterceptor {

	/**
	 * Next interceptor in the chain, or null when this one ends the chain and values are returned
	 * unchanged.
	 */
	private final HttpServletResponseInterceptor subInterceptor;
	private final RequestInfoManager requestInfo;

	public HttpServletResponseInterceptorImpl(RequestInfoManager requestInfo) {
		this(requestInfo, null);
	}

	public HttpServletResponseInterceptorImpl(RequestInfoManager requestInfo, HttpServletResponseInterceptor subInterceptor) {
		this.subInterceptor = subInterceptor;
		this.requestInfo = requestInfo;
	}

	@Override
	public Object getOutputStream(Object originalOutputStream) {
		if (subInterceptor != null) {
			return subInterceptor.getOutputStream(originalOutputStream);
		} else {
			return originalOutputStream;
		}
	}

	@Override
	public Object getHttpOutput(Object originalHttpOutput) {
		if (subInterceptor != null) {
			return subInterceptor.getHttpOutput(originalHttpOutput);
		} else {
			return originalHttpOutput;
		}
	}

	@Override
	public Object getWriter(Object originalWriter) {
		if (subInterceptor != null) {
			return subInterceptor.getWriter(originalWriter);
		} else {
			return originalWriter;
		}
	}

	@Override
	public String interceptHeader(String name, String value) {
		HttpRequestData httpRequestData = requestInfo.getCurrentRequest(HttpRequestData.class);
		if (httpRequestData != null) {
			if (httpRequestData.responseHeaders == null) {
				httpRequestData.responseHeaders = new HashMap<String, List<String>>();
			}
			// Values are appended per name in call order, so a repeated header keeps every value.
			// Names are matched case-sensitively, so differently cased names get separate lists.
			List<String> list = httpRequestData.responseHeaders.get(name);
			if (list == null) {
				list = new ArrayList<String>(1);
				httpRequestData.responseHeaders.put(name, list);
			}
			list.add(value);
		}

		// The recorded value is the one received, even if the nested interceptor returns another
		// to the caller.
		if (subInterceptor != null) {
			return subInterceptor.interceptHeader(name, value);
		} else {
			return value;
		}
	}

	/**
	 * The content type is a response header that containers keep without going through setHeader
	 * (Jetty, Tomcat), so it is recorded here; it replaces an earlier value, as setHeader calls
	 * setContentType on some containers and the value would be recorded twice.
	 */
	@Override
	public void onSetContentType(String contentType) {
		HttpRequestData httpRequestData = requestInfo.getCurrentRequest(HttpRequestData.class);
		if (httpRequestData != null) {
			if (httpRequestData.responseHeaders == null) {
				httpRequestData.responseHeaders = new HashMap<String, List<String>>();
			}
			List<String> list = new ArrayList<String>(1);
			list.add(contentType);
			httpRequestData.responseHeaders.put("Content-Type", list);
		}
		if (subInterceptor != null) {
			subInterceptor.onSetContentType(contentType);
		}
	}

	@Override
	public Long setContentLength(long length) {
		if (subInterceptor != null) {
			return subInterceptor.setContentLength(length);
		} else {
			return length;
		}
	}

	@Override
	public void setStatus(int responseStatusCode, String message) {
		HttpRequestData xrHttpRequestData = requestInfo.getCurrentRequest(HttpRequestData.class);
		if (xrHttpRequestData != null) {
			// The stored message is replaced when a message is given or when the status changes.
			// setStatus(404, "Not Found") then setStatus(200, null) clears it to null, while a
			// repeat setStatus(404, null) keeps "Not Found".
			if (message != null || (xrHttpRequestData.responseStatusCode != null && xrHttpRequestData.responseStatusCode != responseStatusCode)) {
				xrHttpRequestData.responseMessage = message;
			}
			xrHttpRequestData.responseStatusCode = responseStatusCode;
		}

		if (subInterceptor != null) {
			subInterceptor.setStatus(responseStatusCode, message);
		}
	}

	@Override
	public InjectionManager getInjectionManager() {
		if (subInterceptor != null) {
			return subInterceptor.getInjectionManager();
		}
		return null;
	}
}
