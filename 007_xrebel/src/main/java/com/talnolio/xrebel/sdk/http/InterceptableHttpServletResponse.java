package com.talnolio.xrebel.sdk.http;

import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;

/**
 * Response type that XRebel patches at load time so an interceptor can be attached to it.
 */
public interface InterceptableHttpServletResponse extends XrHttpServletResponse {
	/**
	 * Sets HttpServletResponseInterceptor for the current response
	 */
	void setXRebelInterceptor(HttpServletResponseInterceptor i);

	/**
	 * Gets current HttpServletResponseInterceptor
	 */
	HttpServletResponseInterceptor getXRebelInterceptor();

}
