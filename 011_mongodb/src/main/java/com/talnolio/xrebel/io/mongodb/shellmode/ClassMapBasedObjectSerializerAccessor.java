/*
 * Wraps a class-keyed ObjectSerializer so that extra per-class serializers can be added through
 * its non-public addObjectSerializer method, reached by reflection. Serialization calls pass
 * straight through, so anything added via addSerializer changes later output of both this wrapper
 * and the wrapped serializer.
 */
package com.talnolio.xrebel.io.mongodb.shellmode;

import com.mongodb.util.ObjectSerializer;

import java.lang.reflect.Method;

public final class ClassMapBasedObjectSerializerAccessor implements ObjectSerializer {

  private final ObjectSerializer underlying;
  private final Method addMethod;

  public ClassMapBasedObjectSerializerAccessor(final ObjectSerializer underlying) {
    this.underlying = underlying;
    try {
      // Only methods declared on the runtime class itself are found, so an inherited
      // addObjectSerializer fails here as IllegalArgumentException.
      this.addMethod = underlying.getClass().getDeclaredMethod("addObjectSerializer", Class.class, ObjectSerializer.class);
      this.addMethod.setAccessible(true);
    } catch (final Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public void serialize(final Object obj, final StringBuilder buf) {
    underlying.serialize(obj, buf);
  }

  @Override
  public String serialize(final Object obj) {
    return underlying.serialize(obj);
  }

  /**
   * Any failure of the reflective call, including an exception thrown inside it, is rethrown as
   * IllegalArgumentException.
   */
  public void addSerializer(final Class<?> clazz, final ObjectSerializer serializer) {
    try {
      addMethod.invoke(underlying, clazz, serializer);
    } catch (final Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

}
