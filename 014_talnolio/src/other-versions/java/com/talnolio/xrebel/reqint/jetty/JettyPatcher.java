/*
 * Registers the bytecode processors for Jetty and related handlers with the boot-time services,
 * keyed by fully qualified class name. Context handlers, request and response classes, resource
 * services and the servlet channel are always registered, and each name array covers the same role
 * across several Jetty packages. The output-stream, writer and error-handler hooks are added only
 * when patchHttpOutput is set, the Server hook only with patchServer, and the third-party handler
 * and gzip hooks only with patchSpark.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;
import com.talnolio.xrebel.reqint.http.XrHttpServletRequestCBP;
import com.talnolio.xrebel.reqint.http.XrHttpServletResponseCBP;
import com.talnolio.xrebel.reqint.jetty.spark.GzipUtilsCBP;
import com.talnolio.xrebel.reqint.jetty.spark.HandlerCBP;

public class JettyPatcher implements ServletContainerPatcher {

  @Override
  public void patch(final RebelConfiguration configuration, final BoottimeServices services) {
    services.register(new String[] {
      "org.eclipse.jetty.server.handler.ContextHandler",
      "org.eclipse.jetty.ee8.nested.ContextHandler",
      "org.eclipse.jetty.ee9.nested.ContextHandler"
    }, new JettyContextHandlerCBP());
    // Gives ServletContextResponse its interceptor accessor, so that the response exposes the
    // interceptor through HttpServletResponseInterceptorProvider.
    services.register(new String[] {
      "org.eclipse.jetty.ee10.servlet.ServletContextResponse"
    }, new JettyServletContextResponseCBP());

    // DefaultServlet and the ResourceService variants get the writeHttpContent or sendData
    // rewrite, whichever one the class declares.
    services.register(new String[] {
      "org.eclipse.jetty.servlet.DefaultServlet",
      "org.eclipse.jetty.server.ResourceService",
      "org.eclipse.jetty.ee8.nested.ResourceService",
      "org.eclipse.jetty.ee9.nested.ResourceService"
    }, new JettySendDataMethodCBP());

    services.register(new String[] {
      "org.eclipse.jetty.ee8.nested.Request",
      "org.eclipse.jetty.ee9.nested.Request",
      "org.eclipse.jetty.ee10.servlet.ServletApiRequest",
      "org.eclipse.jetty.server.Request",
    }, new XrHttpServletRequestCBP());

    services.register(new String[] {
      "org.eclipse.jetty.ee8.nested.Response",
      "org.eclipse.jetty.ee9.nested.Response",
      "org.eclipse.jetty.ee10.servlet.ServletApiResponse",
      "org.eclipse.jetty.server.Response",
    }, new XrHttpServletResponseCBP());

    services.register(new String[] {
      "org.eclipse.jetty.ee10.servlet.ServletChannel",
      "org.eclipse.jetty.ee10.servlet.ServletChannel$RequestDispatchable",
    }, new ServletChannelRequestDispatchableCBP());


    // These processors change the bytes that reach the client, so they are applied only when the
    // configuration asks for them.
    if (configuration.patchHttpOutput) {
      services.register(new String[] {
        "org.eclipse.jetty.server.HttpOutput",
        "org.eclipse.jetty.ee8.nested.HttpOutput",
        "org.eclipse.jetty.ee9.nested.HttpOutput",
        "org.eclipse.jetty.ee10.servlet.HttpOutput"
      }, new JettyHttpOutputCBP());
      // The two connection output names are registered one at a time, each with a fresh processor
      // instance.
      services.register("org.eclipse.jetty.server.AbstractHttpConnection$Output", new HttpConnectionOutputCBP());
      services.register("org.eclipse.jetty.server.HttpConnection$Output", new HttpConnectionOutputCBP());
      services.register("org.eclipse.jetty.server.HttpWriter", new JettyHttpWriterCBP());
      services.register(new String[] {
        "org.eclipse.jetty.server.handler.ErrorHandler",
        "org.eclipse.jetty.ee8.nested.ErrorHandler",
        "org.eclipse.jetty.ee9.nested.ErrorHandler",
        "org.eclipse.jetty.ee10.servlet.ErrorHandler",
      }, new JettyErrorHandlerCBP());
    }

    if (configuration.patchServer) {
      services.register("org.eclipse.jetty.server.Server", new ServerCBP());
    }

   // HandlerCBP serves three different handler classes, and each registration gets its own
   // instance.
   if (configuration.patchSpark) {
      // Support for spark java
      services.register("spark.webserver.JettyHandler", new HandlerCBP());
      // Support for spark's embedded server handler
      services.register("spark.embeddedserver.jetty.JettyHandler", new HandlerCBP());

      services.register("spark.utils.GzipUtils", new GzipUtilsCBP());

      // Support for simpleweb4j
      services.register("fr.ybonnel.simpleweb4j.handlers.SimpleWeb4jHandler", new HandlerCBP());
    }
  }

}
