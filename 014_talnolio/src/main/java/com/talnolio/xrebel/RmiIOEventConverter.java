/*
 * Turns a recorded RMI call into an IO event whose title and body depend on whether the query is a
 * registry lookup or a method invocation. Titles use simple class names and feed the hash. Bodies
 * use full class names plus parameters and return value. When no endpoint is known, bodies add the
 * remote object reference on a second line. The row count is always null.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.RmiIOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.io.SimpleIOEvent;

@Singleton
public class RmiIOEventConverter extends IOQueryConverter {

  public RmiIOEventConverter() {
    super(RmiIOQuery.class);
  }

  public IOEvent convert(IOQuery ioQuery, RequestContext ctx) {
    RmiIOQuery query = (RmiIOQuery) ioQuery;
    String title;
    String body;
    // A non-null lookup selects the lookup rendering; otherwise the invocation is read without a
    // null check.
    if (query.lookup != null) {
      title = lookupWithInterfaceNames(query);
      body = lookupWithInterfaceList(query);
    } else {
      title = methodTarget(query);
      body = methodInvocation(query);
    }
    return new SimpleIOEvent(
      ioQuery.queryId,
      ioQuery.type,
      title,
      body,
      ioQuery.timestamp,
      ioQuery.duration,
      null,
      getThrowableId(ioQuery.exception, ctx),
      IOEvent.generateHash(title),
      getSamplingInfo(ioQuery)
    );
  }

  /**
   * With endpoint E, name svc and interfaces a.b.Foo and a.b.Bar, the title is E lookup("svc"):
   * Foo, Bar.
   */
  private String lookupWithInterfaceNames(RmiIOQuery query) {
    StringBuilder sb = new StringBuilder();
    if (query.endpoint != null)
      sb.append(query.endpoint).append(" ");
    sb.append("lookup(\"").append(query.lookup.name).append("\")");
    if (query.lookup.interfaces != null) {
      StringBuilder args = new StringBuilder();
      for (String className : query.lookup.interfaces) {
        if (args.length() > 0)
          args.append(", ");
        args.append(simpleClassName(className));
      }
      sb.append(": ").append(args.toString());
    }
    return sb.toString();
  }

  /**
   * Same shape as the title but with fully qualified interface names, plus the remote reference
   * line when there is no endpoint.
   */
  private String lookupWithInterfaceList(RmiIOQuery query) {
    StringBuilder sb = new StringBuilder();
    if (query.endpoint != null)
      sb.append(query.endpoint).append(" ");
    sb.append("lookup(\"").append(query.lookup.name).append("\")");
    if (query.lookup.interfaces != null)
      sb.append(": ").append(StringUtils.join(query.lookup.interfaces, ", "));
    if (query.endpoint == null)
      sb.append("\n").append(query.remoteObjectReference);
    return sb.toString();
  }

  private String methodTarget(RmiIOQuery query) {
    StringBuilder sb = new StringBuilder();
    if (query.endpoint != null)
      sb.append(query.endpoint).append(" ");
    // Arguments and return value are left out, so calls to the same method share one title and one
    // hash.
    sb.append(simpleClassName(query.invocation.targetClass)).append(".").append(query.invocation.targetMethod);
    return sb.toString();
  }

  private String methodInvocation(RmiIOQuery query) {
    StringBuilder sb = new StringBuilder();
    if (query.endpoint != null)
      sb.append(query.endpoint).append(" ");
    sb.append(query.invocation.targetClass).append(".").append(query.invocation.targetMethod).append("(");
    if (query.invocation.parameters != null)
      sb.append(StringUtils.join(query.invocation.parameters, ", "));
    sb.append(")");
    if (query.invocation.returnValue != null)
      sb.append(": ").append(query.invocation.returnValue);
    if (query.endpoint == null)
      sb.append("\n").append(query.remoteObjectReference);
    return sb.toString();
  }

  /**
   * Keeps the text after the last dot; a name without a dot comes back whole, because lastIndexOf
   * gives -1.
   */
  private String simpleClassName(String className) {
    return className.substring(className.lastIndexOf('.') + 1);
  }

  @Override
  public Object toProtocolObject(Object object, RequestContext ctx) {
    return convert((IOQuery) object, ctx);
  }
}
