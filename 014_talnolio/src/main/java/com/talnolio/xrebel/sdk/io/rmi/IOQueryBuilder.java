/*
 * Builds RmiIOQuery records for RMI registry lookups and for remote method calls. Both paths wrap
 * the remote reference in a ReflectionHelper to read an endpoint description and its
 * remoteToString text. They also attach the collector's current stack snapshot and any error.
 * Arguments and return values are rendered as short strings through repr.
 */
package com.talnolio.xrebel.sdk.io.rmi;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.flatogs.ImmutableObjectRepr;
import com.talnolio.xrebel.sdk.flatogs.ObjectRepr;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.RmiIOQuery;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.util.ReflectionHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@Singleton
public class IOQueryBuilder {

	private final IOCollector collector;

	@Inject
	public IOQueryBuilder(IOCollector collector) {
		this.collector = collector;
	}

	public IOQuery createRMILookup(String name, Object impl, Object result, TimeMeasurement time, Exception error) {
		ReflectionHelper remote = new ReflectionHelper(impl);
		List<String> intf = null;
		// For a lookup, lists the interfaces that the returned object's class implements directly,
		// leaving out java.rmi.Remote. The list stays null when there is no result.
		if (result != null) {
			Class<?>[] interfaces = result.getClass().getInterfaces();
			if (interfaces != null) {
				intf = new ArrayList<String>(interfaces.length);
				for (Class<?> i : interfaces) {
					String iName = i.getName();
					if (!"java.rmi.Remote".equals(iName)) {
						intf.add(iName);
					}
				}
			}
		}

		return new RmiIOQuery(
				time,
				getEndpointDesc(remote),
				(String) remote.call("remoteToString"),
				new RmiIOQuery.RemoteObjectLookup(name, intf),
				collector.stackProvider().getStackSnapshot(),
				error
		);
	}

	public IOQuery toIOQuery(Object impl, Method method, Object[] args, Object result, TimeMeasurement time, Exception error) {
		ReflectionHelper remote = new ReflectionHelper(impl);
		List<String> argStr = null;
		// A null or empty argument array gives a null list rather than an empty one.
		if (args != null && args.length > 0) {
			argStr = new ArrayList<String>(args.length);
			for (Object arg : args) {
				argStr.add(repr(arg));
			}
		}

		return new RmiIOQuery(
				time,
				getEndpointDesc(remote),
				(String) remote.call("remoteToString"),
				new RmiIOQuery.RemoteObjectInvocation(method.getDeclaringClass().getName(),
				                                      method.getName(),
				                                      argStr,
				                                      method.getReturnType() != Void.TYPE ? repr(result) : null
				                                     ),
				collector.stackProvider().getStackSnapshot(),
				error
		);
	}

	private String getEndpointDesc(ReflectionHelper remote) {
		// Only references extending sun.rmi.server.UnicastRef are inspected. Any failure along the
		// ref, channel and endpoint chain yields null instead of breaking the capture.
		if (remote.extendsClass("sun.rmi.server.UnicastRef")) {
			try {
				Object endpoint = ReflectionHelper.callChain(remote.getPrivateField("ref"), "getChannel/getEndpoint/toString");
				return (String) endpoint;
			} catch (Exception e) {
				//ignore
			}
		}
		return null;
	}

	public String repr(Object val) {
		Object obj = toRepr(val);
		if (obj == ObjectRepr.NULL) {
			return "null";
		} else if (obj instanceof ImmutableObjectRepr) {
			return ((ImmutableObjectRepr) obj).toShortString();
		}

		return obj.toString();
	}

	private Object toRepr(Object obj) {
		if (obj == null) { return ObjectRepr.NULL; }
		// Strings get double quotes and characters single quotes, so the String 7 and the Integer
		// 7 render differently.
		if (obj instanceof String) { return "\"" + obj + "\"";}
		if (obj instanceof Character) { return "'" + obj + "'";}
		if (ImmutableObjectRepr.canRepr(obj.getClass())) {
			return ImmutableObjectRepr.of(obj);
		}

		return ObjectRepr.of(obj);
	}
}
