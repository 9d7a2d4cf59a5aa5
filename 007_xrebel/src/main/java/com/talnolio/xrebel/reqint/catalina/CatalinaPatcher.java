package com.talnolio.xrebel.reqint.catalina;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;
import com.talnolio.xrebel.reqint.http.XrHttpServletRequestCBP;
import com.talnolio.xrebel.reqint.http.XrHttpServletResponseCBP;

/**
 * Registers the Tomcat (Catalina) transformers: the host and context valves report each request to
 * request integration, the context unregisters itself on stop, the connector request and response
 * become Xr types, and with injection enabled the response output can be rewritten. With
 * writerFlushOnError, sendError(int, String) obtains the response writer before it runs.
 */
public class CatalinaPatcher implements ServletContainerPatcher {

  private final boolean writerFlushOnError;

  public CatalinaPatcher() {
    // By default the response writer is not obtained before sendError.
    this(false);
  }

  public CatalinaPatcher(boolean writerFlushOnError) {
    this.writerFlushOnError = writerFlushOnError;
  }

  @Override
  public void patch(RebelConfiguration config, BoottimeServices services) {
    // Targets are named by string, so registering them needs no Tomcat class on the agent's
    // classpath.
    services.addCBP("org.apache.catalina.core.StandardHostValve", new StandardHostValveCBP());
    services.addCBP("org.apache.catalina.core.StandardContextValve", new StandardContextValveCBP());
    services.addCBP("org.apache.catalina.core.StandardContext", new StandardContextBaseCBP());

    services.addCBP("org.apache.catalina.connector.Request", new XrHttpServletRequestCBP());
    services.addCBP("org.apache.catalina.connector.Response", new XrHttpServletResponseCBP(writerFlushOnError));

    // The request and response types are registered always. The four output-path classes are
    // registered only with injection enabled.
    if (config.injectionEnabled) {
      services.addCBP("org.apache.catalina.connector.ResponseFacade", new ResponseFacadeCBP());
      services.addCBP("org.apache.catalina.connector.CoyoteWriter", new CoyoteWriterCBP());
      services.addCBP("org.apache.catalina.connector.CoyoteOutputStream", new CoyoteOutputStreamCBP());
      services.addCBP("org.apache.catalina.connector.OutputBuffer", new OutputBufferCBP());
    }
  }
}
