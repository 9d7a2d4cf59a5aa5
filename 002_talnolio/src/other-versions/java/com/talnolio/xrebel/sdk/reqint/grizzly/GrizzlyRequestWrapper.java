/*
 * Presents a Grizzly request object as an XrHttpServletRequest by forwarding each call through a
 * caching reflection proxy. Results are cast or converted to servlet-style types: StringBuilder
 * becomes StringBuffer, Reader becomes BufferedReader, iterables become Enumerations, and a
 * missing parameter map becomes an empty one. The interceptor field is only stored here for the
 * integration to set and read back.
 */
package com.talnolio.xrebel.sdk.reqint.grizzly;

import com.talnolio.xrebel.reqint.CachingReflectionProxy;
import com.talnolio.xrebel.reqint.grizzly.EnumerationConverter;
import com.talnolio.xrebel.sdk.http.HttpServletRequestInterceptor;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class GrizzlyRequestWrapper implements XrHttpServletRequest {

	/**
	 * Keys passed to the proxy to choose its call. Each constant matches the name of the wrapper
	 * method that uses it, except getRequest, which getAttribute uses only as a precondition
	 * check.
	 */
	enum RequestMethods {
		getRequestURI,
		getQueryString,
		getRequestURL,
		getRequest,
		getAttributes,
		getAttribute,
		setAttribute,
		getParameter,
		getContextPath,
		getReader,
		getMethod,
		getHeader,
		getContentType,
		getCharacterEncoding,
		getContentLength,
		getRemoteAddr, getHeaders, getHeaderNames, getParameterMap, getSession, 
	}

	/**
	 * Set once in the constructor; every request accessor goes through it.
	 */
	private CachingReflectionProxy proxy;
	private HttpServletRequestInterceptor requestInterceptor;
	private XrHttpServletResponse response;

	public GrizzlyRequestWrapper(Object grizzlyRequest) {
		this.proxy = new CachingReflectionProxy(grizzlyRequest);
	}

	public String getRequestURI() {
		return (String) proxy.call(RequestMethods.getRequestURI);
	}

	public String getQueryString() {
		return (String) proxy.call(RequestMethods.getQueryString);
	}

	public StringBuffer getRequestURL() {
		// The wrapped request hands back a StringBuilder, which is copied into a new StringBuffer
		// to fit the servlet-style return type.
		StringBuilder builder = (StringBuilder) proxy.call(RequestMethods.getRequestURL);
		return new StringBuffer(builder);
	}

	public Object getAttribute(String attrname) {
		// Returns null without asking for the attribute when the proxy's getRequest call yields
		// null.
		if (proxy.call(RequestMethods.getRequest) == null) {
			return null;
		}
		return proxy.call(RequestMethods.getAttribute, new Class[] { String.class }, attrname);
	}

	public void setAttribute(String name, Object value) {
		proxy.call(RequestMethods.setAttribute, new Class[] { String.class, Object.class }, name, value);
	}

	public String getParameter(String parameterName) {
		return (String) proxy.call(RequestMethods.getParameter, new Class[] { String.class }, parameterName);
	}

	public String getContextPath() {
		return (String) proxy.call(RequestMethods.getContextPath);
	}

	public BufferedReader getReader() throws IOException {
		// Wraps whatever Reader the request returns in a new BufferedReader on each call.
		return new BufferedReader((Reader) proxy.call(RequestMethods.getReader));
	}

	public String getMethod() {
		// Uses toString rather than a cast, so the underlying method value does not have to be a
		// String.
		return proxy.call(RequestMethods.getMethod).toString();
	}

	public String getHeader(String name) {
		return (String) proxy.call(RequestMethods.getHeader, new Class[] { String.class }, name);
	}

	public String getContentType() {
		return (String) proxy.call(RequestMethods.getContentType);
	}

	public String getCharacterEncoding() {
		return (String) proxy.call(RequestMethods.getCharacterEncoding);
	}

	public int getContentLength() {
		// Unboxes the Integer result, so the proxy must return a non-null Integer here.
		return (Integer) proxy.call(RequestMethods.getContentLength);
	}


	public String getRemoteAddr() {
		return (String) proxy.call(RequestMethods.getRemoteAddr);
	}

	public Enumeration<String> getHeaders(String name) {
		Object iterable = proxy.call(RequestMethods.getHeaders, new Class[] { String.class }, name);
		return toEnumeration(iterable);
	}

	public Enumeration<String> getHeaderNames() {
		Object iterable = proxy.call(RequestMethods.getHeaderNames);
		return toEnumeration(iterable);
	}

	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> map = (Map<String, String[]>) proxy.call(RequestMethods.getParameterMap);
		// A null map from the request becomes a fresh empty HashMap, so callers can iterate
		// without a null check.
		return map != null ? map : new HashMap<String, String[]>();
	}

	public XrHttpSession getSession(boolean create) {
		// Passes the primitive boolean type so the lookup matches a boolean parameter; the result
		// is cast straight to XrHttpSession.
		return (XrHttpSession) proxy.call(RequestMethods.getSession, new Class[]{Boolean.TYPE}, create);
	}

	@Override
	public void setXRebelInterceptor(HttpServletRequestInterceptor requestInterceptor) {
		this.requestInterceptor = requestInterceptor;
	}

	@Override
	public HttpServletRequestInterceptor getXRebelInterceptor() {
		return requestInterceptor;
	}

	/**
	 * Null stays null; otherwise the value is treated as an Iterable of strings and its iterator
	 * is wrapped in an EnumerationConverter.
	 */
	private Enumeration<String> toEnumeration(Object iterable) {
		if (iterable == null) {
			return null;
		}
		return new EnumerationConverter(((Iterable<String>)iterable).iterator());
	}

}
