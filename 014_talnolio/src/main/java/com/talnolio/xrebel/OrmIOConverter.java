/*
 * Converts ORM queries into OrmIOEvent objects with a short source label and a full body text. A
 * query is shown as a method call when methodCall is set, and as a persistent-collection fetch
 * when fetchPersistentCollection is set. Otherwise it is a plain query using its own title and
 * body, and the first non-null field wins. Each case has a short describer using simple class
 * names and a full one using fully qualified names.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.orm.OrmClassResolver;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.OrmIOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.io.OrmIOEvent;

public class OrmIOConverter extends IOQueryConverter {

  public OrmIOConverter() {
    super(OrmIOQuery.class);
  }

  public IOEvent toOrmEvent(IOQuery ioQuery, RequestContext context) {
    OrmIOQuery query = (OrmIOQuery) ioQuery;

    String sourceQuery;
    String body;
    OrmIOEvent.OrmType type;
    // Order matters: a query with both methodCall and fetchPersistentCollection set is labelled as
    // a method call.
    if (query.methodCall != null) {
      sourceQuery = describeMethodCall(query.methodCall);
      body = describeMethodCallFull(query.methodCall);
      type = OrmIOEvent.OrmType.call;
    } else if (query.fetchPersistentCollection != null) {
      sourceQuery = describeCollectionFetch(query.fetchPersistentCollection);
      body = describeCollectionFetchFull(query.fetchPersistentCollection);
      // Collection fetches are reported with the call type, like method calls; only the fallback
      // branch uses the query type.
      type = OrmIOEvent.OrmType.call;
    } else {
      sourceQuery = query.title;
      body = query.body;
      type = OrmIOEvent.OrmType.query;
    }

    return new OrmIOEvent(ioQuery.queryId, ioQuery.type, ioQuery.timestamp, sourceQuery, body, type, getSamplingInfo(ioQuery));
  }

  private String describeMethodCall(OrmIOQuery.MethodCall call) {
    // OrmClassResolver may map the target class to another class for display; when it returns null
    // the target class itself is used.
    Class<?> sessionRef = OrmClassResolver.resolve(call.targetClass);
    if (sessionRef == null) sessionRef = call.targetClass;
    StringBuilder sb = new StringBuilder(sessionRef.getSimpleName());
    sb.append('.').append(call.targetMethod);
    // Example: if the resolver returns null for target Session, with method get, entity User and
    // parameters ["User.class", "42"], the result is "Session.get(User.class, ...)"; without an
    // entity class it is just "Session.get".
    if (call.entityClass != null) {
      sb.append('(').append(call.entityClass.getSimpleName());
      if (call.parameters.get(0).endsWith(".class")) sb.append(".class");
      if (call.parameters.size() > 1) sb.append(", ...");
      sb.append(')');
    }

    return sb.toString();
  }

  private String describeMethodCallFull(OrmIOQuery.MethodCall call) {
    StringBuilder sb = new StringBuilder(call.targetClass.getName());
    sb.append('.').append(call.targetMethod).append('(');
    // With null parameters the output still ends in "()", giving the fully qualified class name,
    // the method and empty parentheses.
    if (call.parameters != null) {
      sb.append(StringUtils.join(call.parameters, ", "));
    }
    sb.append(')');

    return sb.toString();
  }

  private String describeCollectionFetch(OrmIOQuery.FetchPersistentCollection collection) {
    StringBuilder sb = new StringBuilder("Fetch collection: ");
    // The role's simple class name and role name are appended directly after each other. When only
    // the entity class is known, ".?" marks the unknown collection; when nothing is known, just
    // "?" is shown.
    if (collection.role != null) {
      if (collection.role.entityClass != null) sb.append(collection.role.entityClass.getSimpleName());
      sb.append(collection.role.name);
    } else if (collection.entityClass != null) {
      sb.append(collection.entityClass.getSimpleName()).append(".?");
    } else {
      sb.append("?");
    }

    return sb.toString();
  }

  private String describeCollectionFetchFull(OrmIOQuery.FetchPersistentCollection collection) {
    StringBuilder sb = new StringBuilder("Fetch collection: ");
    if (collection.role != null) {
      // Same choice of branches as describeCollectionFetch, but with fully qualified names and
      // "(unknown collection)" added where the role is missing.
      if (collection.role.entityClass != null) sb.append(collection.role.entityClass.getName());
      sb.append(collection.role.name);
    } else if (collection.entityClass != null) {
      sb.append(collection.entityClass.getName()).append(".? (unknown collection)");
    } else {
      sb.append("? (unknown collection)");
    }

    return sb.toString();
  }

  @Override
  public Object toProtocolObject(Object internalObject, RequestContext context) {
    return toOrmEvent((IOQuery) internalObject, context);
  }
}
