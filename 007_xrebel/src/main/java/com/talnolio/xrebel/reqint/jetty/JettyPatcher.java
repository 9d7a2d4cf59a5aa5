package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;
import com.talnolio.xrebel.reqint.http.XrHttpServletRequestCBP;
import com.talnolio.xrebel.reqint.http.XrHttpServletResponseCBP;
import com.talnolio.xrebel.reqint.jetty.spark.GzipUtilsCBP;
import com.talnolio.xrebel.reqint.jetty.spark.HandlerCBP;
import com.talnolio.xrebel.sdk.BoottimeServices;

/**
 * Registers the Jetty transformers. Output injection, Jetty server integration and Spark handler
 * support are each added only when the matching configuration flag is set.
 */
public class JettyPatcher implements ServletContainerPatcher {

  @Override
  public void patch(RebelConfiguration config, BoottimeServices services) {
    services.addCBP("org.mortbay.jetty.servlet.ServletHandler", new JettyServletHandlerCBP());
    // One transformer serves both the org.mortbay and org.eclipse ContextHandler; it chooses its
    // own path depending on which methods the class declares.
    services.addCBP(new String[] {
        "org.mortbay.jetty.handler.ContextHandler"
        , "org.eclipse.jetty.server.handler.ContextHandler"
      }
      , new JettyContextHandlerCBP()
    );
    // Both class names get the same sendData transformer; a class lacking the expected sendData
    // signature is left unchanged.
    services.addCBP("org.eclipse.jetty.servlet.DefaultServlet", new JettySendDataMethodCBP());
    services.addCBP("org.eclipse.jetty.server.ResourceService", new JettySendDataMethodCBP());

    services.addCBP(new String[] { "org.eclipse.jetty.server.Request", "org.mortbay.jetty.Request" }, new XrHttpServletRequestCBP());
    services.addCBP(new String[] { "org.eclipse.jetty.server.Response", "org.mortbay.jetty.Response" }, new XrHttpServletResponseCBP());

    if (config.injectionEnabled) {
      services.addCBP("org.eclipse.jetty.server.HttpOutput", new JettyHttpOutputCBP());
      services.addCBP("org.eclipse.jetty.server.AbstractHttpConnection$Output", new HttpConnectionOutputCBP());
      services.addCBP("org.eclipse.jetty.server.HttpConnection$Output", new HttpConnectionOutputCBP());
      services.addCBP("org.eclipse.jetty.server.HttpWriter", new JettyHttpWriterCBP());

      // These three register the org.mortbay output classes, for the Jetty 6 generation.
      services.addCBP("org.mortbay.jetty.AbstractGenerator$Output", new Jetty6OutputCBP());
      services.addCBP("org.mortbay.jetty.AbstractGenerator$OutputWriter", new Jetty6OutputWriterCBP());
      services.addCBP("org.mortbay.jetty.HttpConnection$Output", new Jetty6HttpConnectionOutputCBP());
    }
    if (config.jettyServerIntegrationEnabled) {
      services.addCBP("org.eclipse.jetty.server.Server", new ServerCBP());
    }

    if (config.sparkIntegrationEnabled) {
      services.addCBP("spark.webserver.JettyHandler", new HandlerCBP());
      services.addCBP("spark.embeddedserver.jetty.JettyHandler", new HandlerCBP());
      services.addCBP("spark.utils.GzipUtils", new GzipUtilsCBP());
      services.addCBP("fr.ybonnel.simpleweb4j.handlers.SimpleWeb4jHandler", new HandlerCBP());
    }
  }
}
