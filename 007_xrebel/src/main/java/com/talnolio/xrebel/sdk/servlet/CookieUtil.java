/*
 * Adds and reads cookies on servlet request and response objects through reflection, reaching them
 * only through the XrHttpServletRequest and XrHttpServletResponse types. The Method to call is
 * looked up once per concrete class and cached in synchronized weak maps. addCookie calls an
 * addCookie(javax.servlet.http.Cookie) method, a setCookie(String, String) method, or both,
 * whichever the class declares. Reads go through a public getCookies() whose array is cast to
 * XrCookie[]. Any failure, reflective or otherwise, is rethrown as IllegalArgumentException with
 * the cause attached.
 */
package com.talnolio.xrebel.sdk.servlet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class CookieUtil {

  /**
   * These maps are keyed by class. A class that declares no matching method is never put, so it is
   * scanned again on every call.
   */
  private static Map<Class<?>, Method> setters = Collections.synchronizedMap(new WeakHashMap<Class<?>, Method>());
  private static Map<Class<?>, Method> directSetters = Collections.synchronizedMap(new WeakHashMap<Class<?>, Method>());
  private static Map<Class<?>, Method> getters = Collections.synchronizedMap(new WeakHashMap<Class<?>, Method>());

  public static void addCookie(XrHttpServletResponse response, String key, String value) {
    try {
      // Only methods declared on the runtime class itself count, because the lookups use
      // getDeclaredMethods and so skip inherited ones. If the class declares both variants, both
      // are invoked, the Cookie-based one first. If it declares neither, nothing happens and no
      // error is raised.
      Method setter = getSetter(response.getClass());
      if (setter != null) {
        invokeSetter(response, setter, key, value);
      }

      Method directSetter = getDirectSetter(response.getClass());
      if (directSetter != null) {
        invokeDirectSetter(response, directSetter, key, value);
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("Failed to add a cookie: " + e, e);
    }
  }

  private static Method getDirectSetter(Class<?> responseClass) {
    if (!directSetters.containsKey(responseClass)) {
      // A match needs the name setCookie and exactly two parameters, both java.lang.String,
      // compared by class name.
      for (Method method : responseClass.getDeclaredMethods()) {
        if (method.getName().equals("setCookie") && (method.getParameterTypes().length == 2)
          && (method.getParameterTypes()[0].getName().equals("java.lang.String"))
          && (method.getParameterTypes()[1].getName().equals("java.lang.String"))) {
          directSetters.put(responseClass, method);
        }
      }
    }
    return directSetters.get(responseClass);
  }

  private static void invokeDirectSetter(XrHttpServletResponse response, Method setter, String key, String value) throws NoSuchMethodException,
    InvocationTargetException, IllegalAccessException, InstantiationException {
    setter.invoke(response, key, value);
  }

  private static Method getSetter(Class<?> responseClass) {
    if (!setters.containsKey(responseClass)) {
      // Types are compared by name rather than by Class object, so the match works whichever
      // loader defined javax.servlet.http.Cookie.
      for (Method method : responseClass.getDeclaredMethods()) {
        if (method.getName().equals("addCookie") && (method.getParameterTypes().length == 1)
          && (method.getParameterTypes()[0].getName().equals("javax.servlet.http.Cookie"))) {
          setters.put(responseClass, method);
        }
      }
    }
    return setters.get(responseClass);
  }

  private static void invokeSetter(XrHttpServletResponse response, Method setter, String key, String value) throws NoSuchMethodException,
    InvocationTargetException, IllegalAccessException, InstantiationException {
      // The Cookie class is taken from the setter's own parameter type, so it comes from the
      // response's side. It is built with its (String, String) constructor as name and value.
      Class<?> clazz = setter.getParameterTypes()[0];
      Object cookie = clazz.getConstructor(String.class, String.class).newInstance(key, value);
      setter.invoke(response, cookie);
  }

  /**
   * Returns the value of the first cookie whose name equals cookieKey. It returns null when
   * getCookies yields null or an empty array, when no name matches, or when cookieKey is null.
   */
  public static String readCookie(XrHttpServletRequest request, String cookieKey) {
    try {
      XrCookie[] cookies = getCookies(request);
      if (cookies != null && cookies.length > 0) {
          for (XrCookie cookie : cookies) {
              if (cookie.getName().equals(cookieKey)) {
                  return cookie.getValue();
              }
          }
      }
      return null;
    } catch (Exception e) {
        throw new IllegalArgumentException("Failed to read a cookie: " + e, e);
    }
  }

  /**
   * A request class with no public getCookies() makes getMethod throw, and that error reaches the
   * caller as IllegalArgumentException instead of as a null return.
   */
  public static XrCookie[] getCookies(XrHttpServletRequest request) {
    try {
      Method getter = getGetter(request.getClass());
      if (getter == null) {
        return null;
      }
      return invokeGetter(request, getter);
    } catch (Exception e) {
      throw new IllegalArgumentException("Failed to get a list of cookies: " + e, e);
    }
  }

  private static Method getGetter(Class<? extends XrHttpServletRequest > requestClass) throws NoSuchMethodException {
    if (!getters.containsKey(requestClass)) {
      // Unlike the setter lookups, this uses getMethod, so it finds public methods including
      // inherited ones, and a miss throws NoSuchMethodException.
      Method method = requestClass.getMethod("getCookies");
      getters.put(requestClass, method);
    }
    return getters.get(requestClass);
  }

  private static XrCookie[] invokeGetter(XrHttpServletRequest request, Method getter) throws InvocationTargetException,
    IllegalAccessException {
    // The returned array must be assignable to XrCookie[], otherwise ClassCastException, which
    // getCookies wraps. A null return passes through as null.
    return (XrCookie[])getter.invoke(request);
  }


}
