/*
 * Serializes a document to JSON by reflectively calling com.mongodb.util.JSON.serialize(Object),
 * loaded through the class loader given at construction.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelFatalException;
import com.talnolio.xrebel.sdk.io.mongodb.JSONSerializer;

import java.lang.reflect.Method;

public class MongoJsonSerializer implements JSONSerializer {
  private final ClassLoader classLoader;
  public MongoJsonSerializer(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  @Override
  public String toJSON(Object document) {
    try {
      // The class and method are looked up again on every call.
      final Class<?> jsonClass = classLoader.loadClass("com.mongodb.util.JSON");
      Method serializeMethod = jsonClass.getMethod("serialize", Object.class);
      serializeMethod.setAccessible(true);
      return (String) serializeMethod.invoke(null, document);
    } catch (Exception e) {
      // A missing class or method, or an exception thrown by serialize, is wrapped in
      // XRebelFatalException.
      throw new XRebelFatalException(e);
    }
  }
}
