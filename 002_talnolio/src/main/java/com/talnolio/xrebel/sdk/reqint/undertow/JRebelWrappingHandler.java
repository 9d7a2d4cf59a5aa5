/*
 * Forwards an exchange to a static handleRequest method on a class loaded by name through the
 * wrapped handler's class loader. It passes the handler, exchange, context, request and response
 * as five arguments. The reflective lookup is cached per class in a shared synchronized weak map,
 * so the cache does not hold the class or its loader in memory. Any exception from loading, lookup
 * or the call goes to Rethrower.
 */
package com.talnolio.xrebel.sdk.reqint.undertow;

import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.util.Rethrower;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class JRebelWrappingHandler implements XrHttpHandler {

	/**
	 * Keyed weakly by class and shared by all instances and threads, hence the synchronized
	 * wrapper.
	 */
	private static Map<Class<?>, Method> cache = Collections.synchronizedMap(new WeakHashMap<Class<?>, Method>());

	private final Object handler;
	private final Object context;
	private final Object request;
	private final Object response;
	private final RootMethodInfo methodInfo;

	public JRebelWrappingHandler(Object handler, Object context, Object request, Object response, RootMethodInfo methodInfo) {
		this.handler = handler;
		this.context = context;
		this.request = request;
		this.response = response;
		this.methodInfo = methodInfo;
	}

	@Override
	public void handleRequest(Object exchange) {
		try {
			// Loads and initializes the class through the handler's own loader, so it resolves
			// where the handler lives rather than where this class lives.
			Class<?> xrHandler = Class.forName("org.zeroturnaround.javarebel.integration.servlet.undertow.cbp.ServletInitialHandlerCBP", true, handler.getClass().getClassLoader());
			Method method = getMethod(xrHandler);
			method.invoke(null, handler, exchange, context, request, response);
		} catch (Exception e) {
			Rethrower.rethrow(e);
		}
	}

	/**
	 * Takes the first declared method named handleRequest and makes it accessible. The result is
	 * cached only when a match is found, so a miss repeats the scan on the next call.
	 */
	private Method getMethod(Class<?> xrHandler) throws ClassNotFoundException {
		Method method = cache.get(xrHandler);
		if (method == null) {
			for (Method m : xrHandler.getDeclaredMethods()) {
				if ("handleRequest".equals(m.getName())) {
					m.setAccessible(true);
					method = m;
					cache.put(xrHandler, method);
					break;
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
