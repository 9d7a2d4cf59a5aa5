package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.io.IOException;

public interface ApiEndpoint {

	/**
	 * Name under which the dispatcher presumably registers this endpoint.
	 */
	String getName();

	/**
	 * Creates response body for the given api request.
	 *
	 * @return response body
	 */
	ResponseBody service(XrServletContext context, XrHttpServletRequest xrServletRequest, ApiRequest apiRequest) throws IOException;
}
