/*
 * Registers bytecode processors on RESTEasy's resource-method and registry classes, then turns a
 * path stored on an instrumented invoker into a recorded mapping. The registry hooks store each
 * registered path on its invoker. The invoker's invokeOnTarget hook passes the invoker itself to
 * discoverMapping, which reads that path back and forwards it with a leading slash.
 */
package com.talnolio.xrebel.reqint.mappings.resteasy;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.reqint.mappings.BaseMappingDiscoveryModule;
import com.talnolio.xrebel.reqint.mappings.HttpMappingInfo;
import com.talnolio.xrebel.reqint.mappings.resteasy.sdk.XrHttpMappingAttached;

public class RESTEasyMappingDiscoveryModule extends BaseMappingDiscoveryModule {

  @Override
  public void initialize(BoottimeServices b) {
    b.addCBP("org.jboss.resteasy.core.ResourceMethod", new ResourceMethodCBP());
    b.addCBP("org.jboss.resteasy.core.registry.RootSegment", new RootSegmentCBP());
    // Both invoker class names get the same processor, which adds the same field, accessors and
    // hook to each.
    b.addCBP("org.jboss.resteasy.core.ResourceMethodInvoker", new ResourceMethodCBP());
    b.addCBP("org.jboss.resteasy.core.registry.RootNode", new RootNodeCBP());
  }

  public static void discoverMapping(Object o) {
    XrHttpMappingAttached a = findAttachedMapping(o);
    if (a != null) {
      discoverMapping(toMappingInfo(a));
    }
  }

  /**
   * Returns null for objects that are not instrumented or whose path was never set, so
   * discoverMapping records nothing for them.
   */
  private static XrHttpMappingAttached findAttachedMapping(Object o) {
    if ((o instanceof XrHttpMappingAttached)) {
      XrHttpMappingAttached attached = (XrHttpMappingAttached)o;
      if (attached.__xr__getPathMapping() != null) {
        return attached;
      }
    }
    return null;
  }

  private static HttpMappingInfo toMappingInfo(XrHttpMappingAttached a) {
    String m = a.__xr__getPathMapping();
    // Ensures a single leading slash: "users" becomes "/users", "/users" is kept as is, and an
    // empty string becomes "/".
    if ((m.length() > 0) && (m.charAt(0) == '/')) {
      return new HttpMappingInfo(a.getHttpMethods(), m);
    }
    return new HttpMappingInfo(a.getHttpMethods(), '/' + m);
  }
}
