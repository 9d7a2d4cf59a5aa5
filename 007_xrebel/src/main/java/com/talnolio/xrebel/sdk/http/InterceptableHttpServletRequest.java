package com.talnolio.xrebel.sdk.http;

import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;

/**
 * Request type that XRebel patches at load time so an interceptor can be attached to it.
 */
public interface InterceptableHttpServletRequest extends XrHttpServletRequest {
	/**
	 * Sets HttpServletRequestInterceptor for the current request
	 */
	void setXRebelInterceptor(HttpServletRequestInterceptor i);

	/**
	 * Gets current HttpServletRequestInterceptor
	 */
	HttpServletRequestInterceptor getXRebelInterceptor();

}
