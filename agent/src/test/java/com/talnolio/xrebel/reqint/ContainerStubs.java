package com.talnolio.xrebel.reqint;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-ins for what the container processors make of a servlet container's request, response and
 * servlet context (the Xr interfaces), for a request GET http://localhost:8080/app/hello served by
 * the servlet mapped to /hello. Interceptors, attributes, headers and the text written to a server
 * response are kept in the given map.
 */
public final class ContainerStubs {

  private ContainerStubs() {
  }

  @SuppressWarnings("unchecked")
  public static <T> T stub(Class<T> type, final Map<String, Object> state) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
      @Override
      public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (name.equals("setXRebelInterceptor")) {
          state.put("interceptor", args[0]);
          return null;
        } else if (name.equals("getXRebelInterceptor")) {
          return state.get("interceptor");
        } else if (name.equals("setAttribute")) {
          state.put((String) args[0], args[1]);
          return null;
        } else if (name.equals("getAttribute")) {
          return state.get((String) args[0]);
        } else if (name.equals("setHeader")) {
          // The "header:" prefix keeps headers apart from attributes that share the same map.
          state.put("header:" + args[0], args[1]);
          return null;
        } else if (name.equals("__xr__write")) {
          Object written = state.get("body");
          // Each write appends, and the first starts from an empty body. Returning the proxy lets
          // writes be chained.
          state.put("body", (written == null ? "" : written) + (String) args[0]);
          return proxy;
        } else if (name.equals("getMethod")) {
          return "GET";
        } else if (name.equals("getRequestURI")) {
          return "/app/hello";
        } else if (name.equals("getRequestURL")) {
          return new StringBuffer("http://localhost:8080/app/hello");
        } else if (name.equals("getServletPath")) {
          return "/hello";
        } else if (name.equals("getContextPath")) {
          return "/app";
        } else if (name.equals("getRemoteAddr")) {
          return "127.0.0.1";
        } else if (name.equals("getLocalPort")) {
          return 8080;
        } else if (name.equals("getContentLength")) {
          // -1 is the servlet API's value for an unknown content length.
          return -1;
        } else if (name.equals("getCharacterEncoding")) {
          return "UTF-8";
        } else if (name.equals("getHeaders") || name.equals("getHeaderNames")) {
          return Collections.enumeration(Collections.<String>emptyList());
        } else if (name.equals("getParameterMap")) {
          return Collections.emptyMap();
        } else if (name.equals("hashCode")) {
          // Identity hashCode and equals let a stub serve as a map key without calling into the
          // handler's state.
          return System.identityHashCode(proxy);
        } else if (name.equals("equals")) {
          return proxy == args[0];
        } else if (name.equals("toString")) {
          return "stub " + proxy.getClass().getInterfaces()[0].getSimpleName();
        }
        return null;
      }
    });
  }
}
