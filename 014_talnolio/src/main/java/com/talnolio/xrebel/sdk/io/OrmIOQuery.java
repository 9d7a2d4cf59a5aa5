/*
 * Records an ORM-level operation as an IO query tagged with the class and method that produced it.
 * Each of the three constructors fills one kind of description: a title and body, a MethodCall, or
 * a FetchPersistentCollection. The other two kinds are left null. The nested CollectionRole,
 * FetchPersistentCollection and MethodCall types describe those payloads. Equals and hashCode
 * combine className, methodName, title and whichever payload is present.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.List;

public class OrmIOQuery extends IOQuery {
  public final String className;
  public final String methodName;

  /**
   * If not null, then this query records a method call with its target and arguments.
   */
  @Nullable public final MethodCall methodCall;
  /**
   * If not null, then this query fetches a persistent collection, described by its entity class and collection role.
   */
  @Nullable public final FetchPersistentCollection fetchPersistentCollection;

  public OrmIOQuery(IOEvent.EventType type, long timestamp, @Nullable String title, String body, String className, String methodName, StackSnapshot stackProvider) {
    // Duration starts at 0 and the driver name is empty in all three forms.
    super(type, timestamp, 0, title, body, stackProvider, "");
    this.methodCall = null;
    this.fetchPersistentCollection = null;
    this.className = className;
    this.methodName = methodName;
  }

  public OrmIOQuery(IOEvent.EventType type, long timestamp, MethodCall methodCall, String className, String methodName, StackSnapshot stackProvider) {
    // The method-call form passes no title or body, so the title is null and equality rests on the
    // MethodCall together with the class and method names.
    super(type, timestamp, 0, null, null, stackProvider, "");
    this.methodCall = methodCall;
    this.fetchPersistentCollection = null;
    this.className = className;
    this.methodName = methodName;
  }

  public OrmIOQuery(IOEvent.EventType type, long timestamp, FetchPersistentCollection fetchPersistentCollection, String className, String methodName, StackSnapshot stackProvider) {
    // In the fetch form the title and body are null, so equality depends on the class and method
    // names plus this fetch object.
    super(type, timestamp, 0, null, null, stackProvider, "");
    this.methodCall = null;
    this.fetchPersistentCollection = fetchPersistentCollection;
    this.className = className;
    this.methodName = methodName;
  }

  /**
   * Names a collection by its declaring entity class and field name. Equality and hash are
   * null-safe over both, so two roles with a null class and the same name are equal.
   */
  public static class CollectionRole {
    /**
     * This is the declaring class of this collection (the entity class and not the actual class)
     */
    @Nullable public final Class<?> entityClass;
    public final String name;

    public CollectionRole(Class<?> entityClass, String name) {
      this.entityClass = entityClass;
      this.name = name;
    }

    @Override
    public boolean equals(@Nullable Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      CollectionRole that = (CollectionRole) o;

      if (entityClass != null ? !entityClass.equals(that.entityClass) : that.entityClass != null) return false;
      return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
      int result = entityClass != null ? entityClass.hashCode() : 0;
      result = 31 * result + (name != null ? name.hashCode() : 0);
      return result;
    }
  }

  /**
   * Defines no equals or hashCode, so it compares by object identity. Two instances built from
   * equal roles are still different, and so are the queries holding them.
   */
  public static class FetchPersistentCollection {
    /**
     * The entity that has the collection fetched from. Not the actual entity class, but the class where this fetch belongs to.
     */
    @Nullable public final Class<?> entityClass;
    /**
     * The role of the fetched collection, with its entity class and its name.
     */
    @Nullable public final CollectionRole role;

    public FetchPersistentCollection(Class<?> entityClass, CollectionRole role) {
      this.entityClass = entityClass;
      this.role = role;
    }
  }

  /**
   * Equality and hash use the target class, target method and entity class but not the parameters,
   * so calls that differ only in their argument strings compare equal.
   */
  public static class MethodCall {
    public final Class<?> targetClass;
    public final String targetMethod;
    public final List<String> parameters;
    /**
     * The class of the entity involved in this method call.
     */
    @Nullable public final Class<?> entityClass;

    public MethodCall(Class<?> targetClass, String targetMethod, List<String> parameters, Class<?> entityClass) {
      this.targetClass = targetClass;
      this.targetMethod = targetMethod;
      this.parameters = parameters;
      this.entityClass = entityClass;
    }

    @Override
    public boolean equals(@Nullable Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      MethodCall that = (MethodCall) o;

      if (!targetClass.equals(that.targetClass)) return false;
      if (!targetMethod.equals(that.targetMethod)) return false;
      // entityClass may be null, and null on both sides counts as equal.
      return entityClass != null ? entityClass.equals(that.entityClass) : that.entityClass == null;
    }

    @Override
    public int hashCode() {
      int result = targetClass.hashCode();
      result = 31 * result + targetMethod.hashCode();
      result = 31 * result + (entityClass != null ? entityClass.hashCode() : 0);
      return result;
    }
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    OrmIOQuery that = (OrmIOQuery) o;

    // className and methodName are compared without null checks, so callers of every constructor
    // must pass them non-null.
    if (!className.equals(that.className)) return false;
    if (!methodName.equals(that.methodName)) return false;
    if (title != null ? !title.equals(that.title) : that.title != null) return false;
    if (methodCall != null ? !methodCall.equals(that.methodCall) : that.methodCall != null) return false;
    return fetchPersistentCollection != null ? fetchPersistentCollection.equals(that.fetchPersistentCollection) : that.fetchPersistentCollection == null;
  }

  @Override
  public int hashCode() {
    int result = className.hashCode();
    result = 31 * result + methodName.hashCode();
    result = 31 * result + (methodCall != null ? methodCall.hashCode() : 0);
    // The hash adds the title after methodCall while equals checks the title first. The order
    // differs but the same fields take part, so equal queries keep equal hashes.
    result = 31 * result + (title != null ? title.hashCode() : 0);
    result = 31 * result + (fetchPersistentCollection != null ? fetchPersistentCollection.hashCode() : 0);
    return result;
  }
}
