/*
 * Builds RmiIOQuery records for RMI registry lookups and remote method invocations. Each query
 * combines the timing, an endpoint description found by reflection, the object's remoteToString
 * value, the current stack snapshot from the collector and any exception. repr turns arguments and
 * results into short display strings.
 */
package com.talnolio.xrebel.rmi.sdk;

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

  /**
   * interfaceNames stays null when stub is null. Otherwise it lists the interfaces declared
   * directly on the stub's class, minus java.rmi.Remote; a stub implementing Remote and com.x.Calc
   * yields ["com.x.Calc"].
   */
  public IOQuery createRMILookup(String name, Object registry, Object stub, TimeMeasurement tm, Exception exception) {
    ReflectionHelper helper = new ReflectionHelper(registry);
    List<String> interfaceNames = null;
    if (stub != null) {
      Class<?>[] interfaces = stub.getClass().getInterfaces();
      if (interfaces != null) {
        interfaceNames = new ArrayList<String>(interfaces.length);
        for (Class<?> iface : interfaces) {
          String ifaceName =  iface.getName();
          if (!"java.rmi.Remote".equals(ifaceName)) {
            interfaceNames.add(ifaceName);
          }
        }
      }
    }
    return new RmiIOQuery(tm, getEndpointDesc(helper), (String) helper.call("remoteToString"),
                          new RmiIOQuery.RemoteObjectLookup(name, interfaceNames),
                          collector.stackProvider().getStackSnapshot(), exception);
  }

	/**
	 * argumentReprs is null rather than an empty list when args is null or empty. The result
	 * representation is null for void methods, so their null result never shows up as the text
	 * "null".
	 */
	public IOQuery toIOQuery(Object remote, Method method, Object[] args, Object result, TimeMeasurement tm, Exception exception) {
    ReflectionHelper helper = new ReflectionHelper(remote);
    List<String> argumentReprs = null;
    if (args != null && args.length > 0) {
      argumentReprs = new ArrayList<String>(args.length);
      for (Object argument : args) {
        argumentReprs.add(repr(argument));
      }
    }
		return new RmiIOQuery(tm,
                          getEndpointDesc(helper),
                          (String) helper.call("remoteToString"),
                          new RmiIOQuery.RemoteObjectInvocation(
                            method.getDeclaringClass().getName(),
                            method.getName(),
                            argumentReprs,
                            method.getReturnType() == Void.TYPE ? null : repr(result)),
                          collector.stackProvider().getStackSnapshot(), exception
    );
  }

  /**
   * A description is attempted only when the reflected object extends sun.rmi.server.UnicastRef.
   * It reads that object's private ref field and then calls getChannel, getEndpoint and toString
   * in turn; any exception along the way gives null.
   */
  private String getEndpointDesc(ReflectionHelper helper) {
    String endpointDescription = null;
    if (helper.extendsClass("sun.rmi.server.UnicastRef")) {
      try {
        endpointDescription = (String) ReflectionHelper.callChain(helper.getPrivateField("ref"), "getChannel/getEndpoint/toString");
      } catch (Exception e) {
        endpointDescription = null;
      }
    }
    return endpointDescription;
  }

  /**
   * A null value gives "null", "abc" gives "\"abc\"" and 'x' gives "'x'". Immutable
   * representations use their short string, and any other representation uses toString.
   */
  public String repr(Object value) {
    Object result = toRepr(value);
    return result == ObjectRepr.NULL ? "null" : (result instanceof ImmutableObjectRepr? ((ImmutableObjectRepr)result).toShortString() : result.toString());
  }

  private Object toRepr(Object value) {
    if (value == null) {
      return ObjectRepr.NULL;
    }
    else if (value instanceof String) {
      return '"' + (String)value + '"';
    }
    else if (value instanceof Character) {
      return "'" + value + "'";
    }
    else if (ImmutableObjectRepr.canRepr(value.getClass())) {
      return ImmutableObjectRepr.of(value);
    } else {
      return ObjectRepr.of(value);
    }
  }
}
