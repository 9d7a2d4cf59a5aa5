/*
 * Maps Jetty class names to the bytecode transformers that rewrite them. This covers the
 * org.mortbay packages and the org.eclipse.jetty packages, including the nested ee8 and ee9 layers
 * and the ee10 servlet layer. patch only registers name-to-transformer pairs with
 * BoottimeServices, and the rewriting itself happens inside each CBP. The registrations for
 * servlet handler, context handler, servlet channel, static resource, request and response are
 * unconditional. Only the later groups depend on configuration.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;
import com.talnolio.xrebel.reqint.http.XrHttpServletRequestCBP;
import com.talnolio.xrebel.reqint.http.XrHttpServletResponseCBP;
import com.talnolio.xrebel.reqint.jetty.spark.GzipUtilsCBP;
import com.talnolio.xrebel.reqint.jetty.spark.HandlerCBP;
import com.talnolio.xrebel.sdk.BoottimeServices;

/**
 * Registers the Jetty transformers (Jetty 6 to 12, with Jetty 12's ee8, ee9 and ee10 servlet layers). Output injection, Jetty server integration and Spark handler
 * support are each added only when the matching configuration flag is set.
 */
public class JettyPatcher implements ServletContainerPatcher {

  @Override
  public void patch(RebelConfiguration config, BoottimeServices services) {
    // Only the org.mortbay ServletHandler is registered here. JettyServletHandlerCBP rewrites just
    // the handle signature that takes org.mortbay.http request and response types.
    services.addCBP("org.mortbay.jetty.servlet.ServletHandler", new JettyServletHandlerCBP());
    // One JettyContextHandlerCBP serves four ContextHandler variants. It wraps doHandle when the
    // class declares it and handle otherwise, and a marker field keeps a class from being
    // rewritten twice.
    services.addCBP(new String[] {
        "org.mortbay.jetty.handler.ContextHandler"
        , "org.eclipse.jetty.server.handler.ContextHandler"
        , "org.eclipse.jetty.ee8.nested.ContextHandler"
        , "org.eclipse.jetty.ee9.nested.ContextHandler"
      }
      , new JettyContextHandlerCBP()
    );
    // Jetty 12 (ee10): the servlet channel reports each request, the context response hands on
    // the servlet API response's interceptor.
    services.addCBP(new String[] {
        "org.eclipse.jetty.ee10.servlet.ServletChannel", "org.eclipse.jetty.ee10.servlet.ServletChannel$RequestDispatchable"
      }, new ServletChannelRequestDispatchableCBP());
    services.addCBP("org.eclipse.jetty.ee10.servlet.ServletContextResponse", new JettyServletContextResponseCBP());
    // DefaultServlet and the ResourceService variants share the sendData rewrite. A class that
    // lacks the matching five-parameter sendData is left unchanged.
    services.addCBP(new String[] { "org.eclipse.jetty.servlet.DefaultServlet", "org.eclipse.jetty.server.ResourceService",
        "org.eclipse.jetty.ee8.nested.ResourceService", "org.eclipse.jetty.ee9.nested.ResourceService" }, new JettySendDataMethodCBP());

    // Request and response classes of every listed version get the same generic servlet-API
    // transformers, whatever the configuration says.
    services.addCBP(new String[] { "org.eclipse.jetty.server.Request", "org.mortbay.jetty.Request", "org.eclipse.jetty.ee8.nested.Request",
        "org.eclipse.jetty.ee9.nested.Request", "org.eclipse.jetty.ee10.servlet.ServletApiRequest" }, new XrHttpServletRequestCBP());
    services.addCBP(new String[] { "org.eclipse.jetty.server.Response", "org.mortbay.jetty.Response", "org.eclipse.jetty.ee8.nested.Response",
        "org.eclipse.jetty.ee9.nested.Response", "org.eclipse.jetty.ee10.servlet.ServletApiResponse" }, new XrHttpServletResponseCBP());

    // None of the output, writer or error-handler transformers below is registered unless
    // injection is enabled.
    if (config.injectionEnabled) {
      services.addCBP(new String[] { "org.eclipse.jetty.server.HttpOutput", "org.eclipse.jetty.ee8.nested.HttpOutput",
          "org.eclipse.jetty.ee9.nested.HttpOutput", "org.eclipse.jetty.ee10.servlet.HttpOutput" }, new JettyHttpOutputCBP());
      // The two connection Output nested classes are distinct names, so each gets its own
      // registration and its own HttpConnectionOutputCBP instance.
      services.addCBP("org.eclipse.jetty.server.AbstractHttpConnection$Output", new HttpConnectionOutputCBP());
      services.addCBP("org.eclipse.jetty.server.HttpConnection$Output", new HttpConnectionOutputCBP());
      services.addCBP("org.eclipse.jetty.server.HttpWriter", new JettyHttpWriterCBP());
      services.addCBP(new String[] { "org.eclipse.jetty.server.handler.ErrorHandler", "org.eclipse.jetty.ee8.nested.ErrorHandler",
          "org.eclipse.jetty.ee9.nested.ErrorHandler", "org.eclipse.jetty.ee10.servlet.ErrorHandler" }, new JettyErrorHandlerCBP());

      // The Jetty 6 generator output gets Jetty6OutputCBP, which adds the injection-manager field
      // and wraps its write methods.
      services.addCBP("org.mortbay.jetty.AbstractGenerator$Output", new Jetty6OutputCBP());
      services.addCBP("org.mortbay.jetty.AbstractGenerator$OutputWriter", new Jetty6OutputWriterCBP());
      services.addCBP("org.mortbay.jetty.HttpConnection$Output", new Jetty6HttpConnectionOutputCBP());
    }
    if (config.jettyServerIntegrationEnabled) {
      // ServerCBP wraps each nested handle call inside Server.handle with request events. These
      // events are reported against a pseudo servlet context rooted at "/".
      services.addCBP("org.eclipse.jetty.server.Server", new ServerCBP());
    }

    // One HandlerCBP type is shared by both Spark JettyHandler packages and by the SimpleWeb4j
    // handler.
    if (config.sparkIntegrationEnabled) {
      services.addCBP("spark.webserver.JettyHandler", new HandlerCBP());
      services.addCBP("spark.embeddedserver.jetty.JettyHandler", new HandlerCBP());
      services.addCBP("spark.utils.GzipUtils", new GzipUtilsCBP());
      services.addCBP("fr.ybonnel.simpleweb4j.handlers.SimpleWeb4jHandler", new HandlerCBP());
    }
  }
}
