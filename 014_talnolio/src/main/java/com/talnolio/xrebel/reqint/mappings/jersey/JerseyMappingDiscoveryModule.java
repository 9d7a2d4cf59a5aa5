/*
 * Discovers Jersey request mappings as resource methods run. initialize adds processors that give
 * Jersey's context, Resource and ResourceMethod classes the Xr interfaces and make
 * ResourceMethodInvoker.apply call discoverMapping. discoverMapping rebuilds the full path by
 * walking the parent resources of the method and of any matched sub-resource locators. It then
 * makes the path start with a slash and registers it with the method's HTTP verb.
 */
package com.talnolio.xrebel.reqint.mappings.jersey;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.reqint.mappings.BaseMappingDiscoveryModule;
import com.talnolio.xrebel.reqint.mappings.HttpMappingInfo;

import java.util.Collections;
import java.util.List;

public class JerseyMappingDiscoveryModule extends BaseMappingDiscoveryModule {
  private static final Logger logger = LoggerFactory.getLogger("RequestMappings");

  public JerseyMappingDiscoveryModule() {
  }

  @Override
  public void initialize(BoottimeServices services) {
    // Resource and ResourceMethod share ResourceCBP and differ only in the interface added; both
    // get a __xr__getParent that returns an XrJerseyResource.
    services.addCBP("org.glassfish.jersey.server.internal.process.RequestProcessingContext", new RequestProcessingContextCBP());
    services.addCBP("org.glassfish.jersey.server.model.Resource", new ResourceCBP(XrJerseyResource.class));
    services.addCBP("org.glassfish.jersey.server.model.ResourceMethod", new ResourceCBP(XrJerseyResourceMethod.class));
    services.addCBP("org.glassfish.jersey.server.model.ResourceMethodInvoker", new ResourceMethodInvokerCBP());
  }

  public static void discoverMapping(@Nonnull Object resourceMethod, @Nonnull Object context) {
    // This cast works only because ResourceCBP made Jersey's ResourceMethod implement this
    // interface.
    XrJerseyResourceMethod method = (XrJerseyResourceMethod)resourceMethod;

    StringBuilder path = new StringBuilder();
    prependParentPaths(path, method);

    // Each locator's parents are prepended after the method's, so they land in front. For locators
    // [A, B] the result is B's parents, then A's, then the method's.
    for (XrJerseyResourceMethod resource : findMatchedResourceLocators(context)) {
      prependParentPaths(path, resource);
    }
    String pathStr;
    // Adds a leading slash when one is missing: "hello/{name}" becomes "/hello/{name}", and an
    // empty path becomes "/".
    if (path.length() > 0 && path.charAt(0) == '/') {
      pathStr = path.toString(); // already starts with '/'
    } else {
      pathStr = '/' + path.toString();
    }
    registerMapping(new HttpMappingInfo(Collections.singleton(method.getHttpMethod()), pathStr));
  }

  @Nonnull
  private static List<XrJerseyResourceMethod> findMatchedResourceLocators(Object context) {
    try {
      // A context without the interface, or a getter that throws, yields an empty list, so only
      // the method's own parents count.
      if (context instanceof XrJerseyRequestProcessingContext) {
        return ((XrJerseyRequestProcessingContext) context).__xr__getMatchedResourceLocators();
      }
    } catch (Exception e) {
      logger.error("Failed to find parent resources", e);
    }
    return Collections.emptyList();
  }

  /**
   * Walks up from the method's parent, inserting each non-null path at the front, so outer
   * resources end up first; "hello" before "{name}" gives "hello/{name}".
   */
  static void prependParentPaths(StringBuilder target, XrJerseyResourceMethod method) {
    XrJerseyResource parent = method.__xr__getParent();
    while (true) {
      if (parent == null) return;
      String part = parent.getPath();
      if (part != null) {
        // Parents with a null path are skipped, but the walk goes on. A slash is inserted only
        // when the existing text lacks one and the part does not end with one: part "api/" before
        // "users" gives "api/users", and part "api" before "/users" also gives "api/users".
        if (target.length() > 0 && target.charAt(0) != '/' && !part.endsWith("/")) {
          target.insert(0, '/');
        }
        target.insert(0, part);
      }
      parent = parent.__xr__getParent();
    }
  }
}
