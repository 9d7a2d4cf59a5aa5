/*
 * Gets a request's session by calling getSession(boolean) reflectively. The Method is cached per
 * request class in a synchronized map with weak keys.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpSession;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class SessionLookup {

	private static final Logger logger = LoggerFactory.getLogger("Session");

	private static Map<Class<?>, Method> methodCache = Collections.synchronizedMap(
		new WeakHashMap<Class<?>, Method>());

	@Nullable
	public static XrHttpSession getSession(XrHttpIntegrationRequest request, boolean createIfNotPresent) {
		try {
			Method getSessionMethod = getCachedMethod(
				request.getClass(),
				methodCache,
				"getSession",
				new Class<?>[] { boolean.class });
			return (XrHttpSession) getSessionMethod.invoke(request, createIfNotPresent);
		} catch (Exception e) {
			// Any failure is logged and turned into null, so callers must handle a null session.
			logger.warn("Failed to get session object.", e);
			return null;
		}
	}
	
	private static Method getCachedMethod(Class<?> key,
			Map<Class<?>, Method> cache, String methodName,
			Class<?>[] parameterTypes) throws SecurityException,
			NoSuchMethodException {
		// The key is only the class, so this cache holds just the one method name and signature
		// used above. A failed lookup stores nothing and is retried on the next call.
		if (!cache.containsKey(key)) {
			cache.put(key, key.getMethod(methodName, parameterTypes));
		}
		return cache.get(key);

	}
}
