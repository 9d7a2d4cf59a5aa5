/*
 * Registers the same bytecode processor for both the javax and the jakarta HttpServlet class at
 * boot. On each request that the instrumented service method passes in, it builds a mapping from
 * the request's HTTP method and servlet path. It then registers that mapping through the base
 * module.
 */
package com.talnolio.xrebel.reqint.mappings.servlet;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.reqint.mappings.BaseMappingDiscoveryModule;
import com.talnolio.xrebel.reqint.mappings.HttpMappingInfo;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;

import java.util.Collections;
import java.util.Set;

public class ServletMappingDiscoveryModule extends BaseMappingDiscoveryModule {
  @Override
  public void initialize(BoottimeServices boottimeServices) {
    boottimeServices.addCBP("javax.servlet.http.HttpServlet", new HttpServletCBP());
    boottimeServices.addCBP("jakarta.servlet.http.HttpServlet", new HttpServletCBP());
  }

  public static void discoverMapping(Object request) {
    // Arguments of any other type are ignored, so nothing is registered for them.
    if (request instanceof XrHttpServletRequest) {
      XrHttpServletRequest servletRequest = (XrHttpServletRequest) request;
      Set<String> httpMethods = Collections.singleton(servletRequest.getMethod());
      StringBuilder mapping = new StringBuilder().append(servletRequest.getServletPath());
      if (servletRequest.getPathInfo() != null) {
        mapping.append("/*");
      }
      registerMapping(new HttpMappingInfo(httpMethods, mapping.toString()));
    }
  }
}
