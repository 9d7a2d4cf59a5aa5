/*
 * Calls getOutputStream on a response reflectively. The public Method is cached per concrete
 * response class in a synchronized map with weak keys.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ResponseStreamLookup {

	private static Map<Class<?>, Method> methodCache = Collections.synchronizedMap(
			new WeakHashMap<Class<?>, Method>());	

	public static OutputStream getOutputStream(XrHttpServletResponse response) {
		try {
			Method getOutputStreamMethod = getCachedMethod(
					response.getClass(),
					methodCache,
					"getOutputStream");
			return (OutputStream) getOutputStreamMethod.invoke(response);
		} catch (Exception e) {
			// Any lookup or invocation failure, including one thrown by getOutputStream itself,
			// comes out as IllegalArgumentException with the cause attached.
			throw new IllegalArgumentException(e);
		}
	}
	
	private static Method getCachedMethod(Class<?> key,
			Map<Class<?>, Method> cache, String methodName) throws NoSuchMethodException,
			SecurityException {
		if (!cache.containsKey(key)) {
			cache.put(key, key.getMethod(methodName));
		}
		return cache.get(key);

	}
}
