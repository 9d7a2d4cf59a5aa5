/*
 * Records RMI lookups and remote method invocations as IO queries. Each query is handed to the IO
 * manager only while the manager reports itself active, so no query is built otherwise. Building
 * the query is left to IOQueryBuilder.
 */
package com.talnolio.xrebel.sdk.io.rmi;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.lang.reflect.Method;

@Singleton
public class RMICollector {

	private final IOManager underlying;
	private final IOQueryBuilder queryBuilder;

	@Inject
	public RMICollector(IOManager underlying, IOQueryBuilder builder) {
		this.underlying = underlying;
		queryBuilder = builder;
	}

	public void registerRemoteObjectInvocation(Object impl, Method method, Object[] args, Object result, TimeMeasurement time, Exception error) {
		if (underlying.isActive()) {
			IOQuery query = queryBuilder.toIOQuery(impl, method, args, result, time, error);

			underlying.add(query);
		}
	}

	/**
	 * Lookups pass through the same gate, and the exception parameter becomes the query's error.
	 */
	public void registerRemoteObjectLookup(String name, Object impl, Object result, TimeMeasurement time, Exception e) {
		if (underlying.isActive()) {
			IOQuery query = queryBuilder.createRMILookup(name, impl, result, time, e);

			underlying.add(query);
		}
	}
}
