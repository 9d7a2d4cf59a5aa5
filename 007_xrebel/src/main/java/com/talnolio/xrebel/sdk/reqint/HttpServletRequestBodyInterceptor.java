/*
 * Intercepts servlet request body access so the text body is captured for the current request
 * while the application still reads it. getInputStream tees bytes into a ByteArrayOutputStream
 * stored on HttpRequestData.inputBody, then rewraps the tee with a factory registered per class
 * loader. getReader instead copies characters into a CharBuffer stored on inputBodyBuffer. Both
 * cap the copy at maxSize, and header calls pass through to an optional sub-interceptor.
 */
package com.talnolio.xrebel.sdk.reqint;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.HttpHeaderUtils;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.http.HttpServletRequestInterceptor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.CharBuffer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class HttpServletRequestBodyInterceptor implements HttpServletRequestInterceptor {
	private static final Logger log = LoggerFactory.getLogger("XRebel");

	/**
	 * Holds factories keyed by class loader, synchronized so puts from
	 * addServletInputStreamWrapper and gets from getInputStreamFactory can run concurrently
	 * without corrupting the map.
	 */
	private static Map<ClassLoader, ServletInputStreamFactory> wrappedServletInputStreamImplementations =
		Collections.synchronizedMap(
			new HashMap<ClassLoader, ServletInputStreamFactory>()
		);

	private final HttpServletRequestInterceptor subInterceptor;
	private final RequestInfoManager requestInfo;

	/**
	 * Created on the first getReader call that finds a current request, then reused for every
	 * later reader from this interceptor.
	 */
	private CharBuffer copyBuffer;
	private final int maxSize;

	public HttpServletRequestBodyInterceptor(RequestInfoManager requestInfo,
						 int maxSize) {
		this(requestInfo, null, maxSize);
	}

	public HttpServletRequestBodyInterceptor(RequestInfoManager requestInfo,
						 HttpServletRequestInterceptor subInterceptor,
						 int maxSize) {
		this.subInterceptor = subInterceptor;
		this.requestInfo = requestInfo;
		this.maxSize = maxSize;
	}

	public String getHeader(String name, String value) {
		if (subInterceptor != null)
			return subInterceptor.getHeader(name, value);
		return name;
	}

	public Enumeration<String> getHeaders(Enumeration<String> value, String name) {
		if (subInterceptor != null)
			return subInterceptor.getHeaders(value, name);
		return value;
	}

	public InputStream getInputStream(InputStream is) {
		// Without a registered factory the tee can't be turned back into the servlet stream type,
		// so the stream is returned untouched.
		ServletInputStreamFactory factory = getInputStreamFactory(is);
		if(factory == null)
			return is;
		
		HttpRequestData request = requestInfo.getCurrentRequest(HttpRequestData.class);
		if (request == null)
			return is;

		try {
			if (!HttpHeaderUtils.isTextContentType(request.requestContentType))
				return is;
			// This sets only the initial capacity. For example, a content length of 500 with
			// maxSize 8192 gives 500, while an unknown length of -1 or a length of 0 falls back to
			// 8192. The copy limit itself is enforced by WrappingInputStream.
			int capacity = Math.min(request.requestContentLength, maxSize);
			if(capacity < 1)
				capacity = maxSize;
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(capacity);
			// Attached before any reading, so the request data holds the bytes as the application
			// consumes them.
			request.inputBody = byteBuffer;
			WrappingInputStream wrapped = new WrappingInputStream(is, byteBuffer, maxSize);
			return factory.create(wrapped);
		} catch(Exception e) {
			log.info("Failed to wrap inpust stream", e);
			return is;
		}
	}

	public BufferedReader getReader(BufferedReader inputReader) {
		HttpRequestData request = requestInfo.getCurrentRequest(HttpRequestData.class);
		if(request == null)
			return inputReader;

		// if more than one reader called, we use the same buffer.
		if (copyBuffer == null) {
			copyBuffer = CharBuffer.allocate(maxSize);
			request.inputBodyBuffer = copyBuffer;
		}
		return new WrappingReader(copyBuffer, inputReader);
	}

	public static void addServletInputStreamWrapper(ClassLoader cl, ServletInputStreamFactory factory) {
		wrappedServletInputStreamImplementations.put(cl, factory);
	}

	/**
	 * First tries the stream's own class loader, then walks up the superclasses to
	 * javax.servlet.ServletInputStream (or jakarta.servlet.ServletInputStream) and uses the loader
	 * that defined it; returns null when neither matches.
	 */
	private ServletInputStreamFactory getInputStreamFactory(InputStream is) {
		ServletInputStreamFactory ret = wrappedServletInputStreamImplementations.get(is.getClass().getClassLoader());

		if (ret == null) {
			Class<?> clazz = is.getClass().getSuperclass();
			while (clazz != null) {
				if (clazz.getName().equals("javax.servlet.ServletInputStream") || clazz.getName().equals("jakarta.servlet.ServletInputStream"))
					return wrappedServletInputStreamImplementations.get(clazz.getClassLoader());
				clazz = clazz.getSuperclass();
			}
		}

		return ret;
	}

	
}
