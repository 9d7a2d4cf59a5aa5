/*
 * Builds RMI IOQuery records, one kind for a registry lookup and one for a remote method call,
 * each with a short and a full description. Both prefix their text with the endpoint read from a
 * UnicastRef when that works, or else append ref.remoteToString() to the full text alone. Both
 * then capture the current stack trace from the collector and pass everything to createQuery. repr
 * renders arguments and results.
 */
package com.talnolio.xrebel.sdk.io.rmi;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.flatogs.ImmutableObjectRepr;
import com.talnolio.xrebel.sdk.flatogs.ObjectRepr;
import com.talnolio.xrebel.sdk.io.BasicIOQuery;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.server.RemoteRef;

import sun.rmi.server.UnicastRef;
import sun.rmi.transport.Channel;
import sun.rmi.transport.Endpoint;
import sun.rmi.transport.LiveRef;

/**
 * Convert method invocation parameters to IOQuery Objects
 */
@Singleton
public class IOQueryBuilder {

  private final IOCollector collector;

  @Inject
  public IOQueryBuilder(IOCollector collector) {
    this.collector = collector;
  }

  /**
   * Creates an IOQuery describing an RMI registry lookup
   */
  public IOQuery createRMILookup(String name, RemoteRef ref, Object o, TimeMeasurement measurement, Exception ex) {
    String endpointDesc = getEndpointDesc(ref);

    // Example: name "calc" and a result implementing java.rmi.Remote and pkg.Calc give desc
    // lookup("calc"): Calc and fullDesc lookup("calc"): pkg.Calc.
    String desc = "lookup(\"" + name + "\")";
    String fullDesc = desc;
    if (o != null) {
      StringBuilder classes = new StringBuilder();
      StringBuilder simpleClasses = new StringBuilder();

      // getInterfaces lists only interfaces declared directly on the result's class;
      // java.rmi.Remote is left out, and if none remain no colon part is added.
      for (Class<?> interfaze : o.getClass().getInterfaces()) {
        // skip remote interface
        if ("java.rmi.Remote".equals(interfaze.getName())) {
          continue;
        }

        if (classes.length() > 0) {
          classes.append(", ");
          simpleClasses.append(", ");
        }
        classes.append(interfaze.getName());
        simpleClasses.append(interfaze.getSimpleName());
      }
      if (classes.length() > 0) {
        fullDesc += ": " + classes.toString();
        desc += ": " + simpleClasses.toString();
      }
    }

    if (endpointDesc != null) {
      fullDesc = endpointDesc + " " + fullDesc;
      desc = endpointDesc + " " + desc;
    } else {
      fullDesc += "\n" + ref.remoteToString();
    }

    StackTraceBuilder stacktrace = collector.stackProvider().getStackTrace();
    return createQuery(measurement, desc, fullDesc, stacktrace, ex);
  }

  /**
   * Help creator to create IOQuery from method invocation parameters
   */
  public IOQuery toIOQuery(Remote remote, RemoteRef ref, Method method, Object[] parameters, Object result, TimeMeasurement measurement,
      Exception exception) {
    // Arguments are joined with ", " via repr; a null array gives empty parentheses, e.g.
    // pkg.Calc.add("a", 'b') or pkg.Calc.ping().
    StringBuilder arguments = new StringBuilder();
    if (parameters != null) {
      for (Object param : parameters) {
        if (arguments.length() > 0) {
          arguments.append(", ");
        }
        arguments.append(repr(param));
      }
    }

    String description = method.getDeclaringClass().getSimpleName() + "." + method.getName();
    String fullDescription = method.getDeclaringClass().getName() + "." + method.getName() + "(" + arguments.toString() + ")";

    // The result is appended only for non-void methods; a null result then shows as ": null".
    if (method.getReturnType() != void.class) {
      fullDescription += ": " + repr(result);
    }

    String endpointDesc = getEndpointDesc(ref);
    if (endpointDesc != null) {
      description = endpointDesc + " " + description;
      fullDescription = endpointDesc + " " + fullDescription;
    } else {
      fullDescription += "\n" + ref.remoteToString();
    }

    StackTraceBuilder stacktrace = collector.stackProvider().getStackTrace();
    return createQuery(measurement, description, fullDescription, stacktrace, exception);
  }

  private BasicIOQuery createQuery(TimeMeasurement measurement, String description, String fullDescription, StackTraceBuilder stacktrace,
      Exception exception) {
    // The start is passed in milliseconds and the duration in nanoseconds, as the measurement
    // holds them.
    return new BasicIOQuery(IOQueryData.QueryType.rmi, measurement.startTimeInMillis, measurement.durationInNanos, description, fullDescription, stacktrace, "java.rmi", exception);
  }

  /**
   * reflectively get endpoint information if it is UnicastRef
   * 
   * @return null if it was not possible to get endpoint
   */
  private String getEndpointDesc(RemoteRef ref) {
    String endpointDesc = null;

    try {
      // Any ref other than UnicastRef, including null, yields null, and any later failure is
      // caught, so recording still goes on without an endpoint.
      if (!(ref instanceof UnicastRef)) {
        return null;
      }

      UnicastRef unicastRef = (UnicastRef) ref;

      Field liveRef = UnicastRef.class.getDeclaredField("ref");
      liveRef.setAccessible(true);

      // read the private LiveRef field of UnicastRef
      LiveRef ref2 = (LiveRef) liveRef.get(unicastRef);

      // A null channel or endpoint throws here and ends as a null result.
      Channel channel = ref2.getChannel();

      Endpoint endpoint = channel.getEndpoint();
      endpointDesc = endpoint.toString();
    } catch (Throwable ee) {
      // ignore
    }
    return endpointDesc;
  }

  /**
   * ObjectRepr.NULL is matched by identity and printed as null; strings print with the quotes
   * toRepr added.
   */
  public String repr(Object obj) {
    Object repr = toRepr(obj);
    if (repr == ObjectRepr.NULL) {
      return "null";
    } else if (repr instanceof ImmutableObjectRepr) {
      return ((ImmutableObjectRepr) repr).toShortString();
    }
    return repr.toString();
  }

  private Object toRepr(Object obj) {
    if (obj == null) {
      return ObjectRepr.NULL;
    } else if (obj instanceof String) {
      return "\"" + obj + "\"";
    } else if (obj instanceof Character) {
      return "'" + obj + "'";
    } else if (ImmutableObjectRepr.canRepr(obj.getClass())) {
      return ImmutableObjectRepr.of(obj);
    }
    return ObjectRepr.of(obj);
  }
}
