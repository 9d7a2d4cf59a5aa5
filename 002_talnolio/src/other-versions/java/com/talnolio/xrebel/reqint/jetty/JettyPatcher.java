/*
 * Registers bytecode processors for Jetty classes with the boot-time registry, keyed by fully
 * qualified class name. Where a class exists under both the org.mortbay and org.eclipse package
 * roots, the String[] overload registers one processor instance for both names. Five registrations
 * always run. Three further groups depend on RebelConfiguration flags: output stream and writer
 * classes, the non-servlet Server class, and handlers of Jetty-based frameworks.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;
import com.talnolio.xrebel.reqint.http.XrHttpServletRequestCBP;
import com.talnolio.xrebel.reqint.http.XrHttpServletResponseCBP;
import com.talnolio.xrebel.reqint.jetty.spark.GzipUtilsCBP;
import com.talnolio.xrebel.reqint.jetty.spark.HandlerCBP;
import com.talnolio.xrebel.sdk.BoottimeServices;

public class JettyPatcher implements ServletContainerPatcher {

  @Override
  public void patch(RebelConfiguration conf, BoottimeServices reg) {
    reg.addCBP("org.mortbay.jetty.servlet.ServletHandler", new JettyServletHandlerCBP());
    reg.addCBP(new String[]{"org.mortbay.jetty.handler.ContextHandler", "org.eclipse.jetty.server.handler.ContextHandler"}, new JettyContextHandlerCBP());
    reg.addCBP("org.eclipse.jetty.servlet.DefaultServlet", new JettyDefaultServletCBP());
    reg.addCBP(new String[]{"org.eclipse.jetty.server.Request", "org.mortbay.jetty.Request"}, new XrHttpServletRequestCBP());
    reg.addCBP(new String[]{"org.eclipse.jetty.server.Response", "org.mortbay.jetty.Response"}, new XrHttpServletResponseCBP());

    // Output and writer classes are patched only when injection is enabled; both Jetty generations
    // are covered, the org.eclipse names first and then the org.mortbay ones.
    if (conf.injectionEnabled) {
      reg.addCBP("org.eclipse.jetty.server.HttpOutput", new JettyHttpOutputCBP());
      reg.addCBP("org.eclipse.jetty.server.AbstractHttpConnection$Output", new HttpConnectionOutputCBP());
      reg.addCBP("org.eclipse.jetty.server.HttpConnection$Output", new HttpConnectionOutputCBP());
      reg.addCBP("org.eclipse.jetty.server.HttpWriter", new JettyHttpWriterCBP());
      reg.addCBP("org.mortbay.jetty.AbstractGenerator$Output", new Jetty6OutputCBP());
      reg.addCBP("org.mortbay.jetty.AbstractGenerator$OutputWriter", new Jetty6OutputWriterCBP());
      reg.addCBP("org.mortbay.jetty.HttpConnection$Output", new Jetty6HttpConnectionOutputCBP());
    }

    // Server is patched only for non-servlet use; ServerCBP wraps the nested handle calls inside
    // Server.handle with request events.
    if (conf.jettyNonServlet) {
      reg.addCBP("org.eclipse.jetty.server.Server", new ServerCBP());
    }

    // handlers of Jetty-based frameworks (Spark, SimpleWeb4j)
    if (conf.jettyBasedFrameworks) {
      // One HandlerCBP type serves the Spark handlers under both package names and the SimpleWeb4j
      // handler, because it tries both doHandle and handle.
      reg.addCBP("spark.webserver.JettyHandler", new HandlerCBP());
      reg.addCBP("spark.embeddedserver.jetty.JettyHandler", new HandlerCBP());
      reg.addCBP("spark.utils.GzipUtils", new GzipUtilsCBP());
      reg.addCBP("fr.ybonnel.simpleweb4j.handlers.SimpleWeb4jHandler", new HandlerCBP());
    }
  }
}
