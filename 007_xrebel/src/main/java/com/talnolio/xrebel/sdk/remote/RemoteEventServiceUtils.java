/*
 * Keeps a static handle to the injected singleton so code without injection can reach it. Lets an
 * optionally bound WebServiceCallListener add request headers to an outgoing URLConnection for an
 * event id, through an adapter whose only operation is setting a header.
 */
package com.talnolio.xrebel.sdk.remote;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallListener;
import com.talnolio.xrebel.sdk.io.http.XrHttpRequest;

import java.net.URLConnection;
import java.util.UUID;

@Singleton
public class RemoteEventServiceUtils {

	private static RemoteEventServiceUtils INSTANCE;

	@Inject(optional = true)
	private WebServiceCallListener callInterceptor;

	public RemoteEventServiceUtils() {
		// The static handle is the most recently constructed instance, so getInstance returns null
		// until the injector has built one.
		INSTANCE = this;
	}

	public static RemoteEventServiceUtils getInstance() {
		return INSTANCE;
	}

	/**
	 * Does nothing when no WebServiceCallListener is bound, because that field is injected
	 * optionally.
	 */
	public void beforeCall(URLConnection conn, UUID eventId) {
		if (callInterceptor != null) {
			callInterceptor.beforeCall(new WrappedURLConnection(conn), eventId);
		}
	}

	private static class WrappedURLConnection implements XrHttpRequest {

		final URLConnection conn;

		WrappedURLConnection(URLConnection conn) {
			this.conn = conn;
		}

		@Override
		public void setHeader(String headerName, String headerValue) {
			conn.setRequestProperty(headerName, headerValue);
		}

	}

}
