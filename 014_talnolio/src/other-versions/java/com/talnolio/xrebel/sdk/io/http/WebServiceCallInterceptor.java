package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.sdk.io.HttpIOQuery;

import java.util.UUID;

/**
 * Hook pair around an outbound web service call: one call before it runs, keyed by a call id, and
 * one after it finishes that reports whether it claimed the request.
 */
public interface WebServiceCallInterceptor {

	/**
	 * Interceptor to run before the web service call is performed.
	 *
	 * @param xrRequest -- XRebel request
	 * @param callId -- the call id
	 */
	void beforeCall(XrHttpRequest xrRequest, UUID callId);

	/**
	 * Interceptor to run after the web service call.
	 *
	 * @param reqMonitor
	 * @param ioQuery
	 * @return true -- if this io request was handled by this interceptor
	 */
	boolean afterCall(XrIoHttpRequest reqMonitor, HttpIOQuery ioQuery);
}
