/*
 * Calls handleRequest reflectively on the original handler object, with the exchange as its single
 * argument, and reports the method info it was built with. The Method is cached per concrete class
 * in a static synchronized weak map. Exceptions from the lookup or the call are passed to
 * Rethrower.
 */
package com.talnolio.xrebel.sdk.reqint.undertow;

import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.util.Rethrower;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class NoOtherRebelWrappingHandler implements XrHttpHandler {

	private static Map<Class<?>, Method> cache = Collections.synchronizedMap(new WeakHashMap<Class<?>, Method>());

	private final Object originalHandler;
	private RootMethodInfo methodInfo;

	public NoOtherRebelWrappingHandler(Object originalHandler, RootMethodInfo methodInfo) {
		this.originalHandler = originalHandler;
		this.methodInfo = methodInfo;
	}

	@Override
	public void handleRequest(Object exchange) {
		try {
			Method method = getMethod(originalHandler.getClass());
			method.invoke(originalHandler, exchange);
		} catch (Exception e) {
			Rethrower.rethrow(e);
		}
	}

	/**
	 * Looks at methods declared on the concrete class and then on its superclasses, so an inherited
	 * handleRequest is also found.
	 */
	private Method getMethod(Class<?> xrHandler) {
		Method method = cache.get(xrHandler);
		if (method == null) {
			// Stops at the first class that declares a match, or when the superclass chain ends in
			// null. The cache key stays the concrete class, so a method inherited from a parent is
			// cached under the subclass.
			for (Class<?> c = xrHandler; c != null && method == null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					if ("handleRequest".equals(m.getName())) {
						m.setAccessible(true);
						method = m;
						cache.put(xrHandler, method);
						break;
					}
				}
			}
		}
		return method;
	}

	@Override
	public RootMethodInfo getWrappedMethodInfo() {
		return methodInfo;
	}

}
