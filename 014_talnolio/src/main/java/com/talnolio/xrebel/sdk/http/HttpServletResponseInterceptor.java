/*
 * Declares hooks for servlet response calls: getting streams or writers, setting headers, content
 * type, length and status. Responses are passed as plain Object.
 */
package com.talnolio.xrebel.sdk.http;

public interface HttpServletResponseInterceptor extends InjectionManagerProvider {
	Object getOutputStream(Object response);

	Object getHttpOutput(Object response);

	Object getWriter(Object response);

	String interceptHeader(String name, String value);

	void onSetContentType(String contentType);

	Long setContentLength(long length);

	void setStatus(int statusCode, String statusMessage);
}
