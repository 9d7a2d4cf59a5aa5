/*
 * Turns an object into JSON by calling the static com.mongodb.util.JSON.serialize through
 * reflection on the given class loader. The class and method are looked up on every call, and any
 * failure becomes an XRebelFatalException.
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
  public String toJSON(Object object) {
    try {
      Class<?> clazz = classLoader.loadClass("com.mongodb.util.JSON");
      Method method = clazz.getMethod("serialize", Object.class);
      method.setAccessible(true);
      return (String) method.invoke(null, object);
    } catch (Exception e) {
      throw new XRebelFatalException(e);
    }
  }

}
