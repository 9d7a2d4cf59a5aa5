package com.talnolio.xrebel.reqint.weblogic;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;
import com.talnolio.xrebel.reqint.http.XrHttpServletRequestCBP;
import com.talnolio.xrebel.reqint.http.XrHttpServletResponseCBP;

/**
 * Registers the WebLogic transformers: the servlet invocation action reports each request to
 * request integration, the request and response become Xr types, and with injection enabled the
 * response output can be rewritten.
 */
public class WeblogicPatcher implements ServletContainerPatcher {

  @Override
  public void patch(RebelConfiguration config, BoottimeServices services) {
    // Keys are binary class names, with '$' before the nested class name.
    services.addCBP("weblogic.servlet.internal.WebAppServletContext$ServletInvocationAction", new ServletInvocationActionCBP());
    services.addCBP("weblogic.servlet.internal.ServletRequestImpl", new XrHttpServletRequestCBP());
    services.addCBP("weblogic.servlet.internal.ServletResponseImpl", new XrHttpServletResponseCBP());

    // The output stream classes are transformed only when injection is on; otherwise only the
    // three classes above are.
    if (config.injectionEnabled) {
      services.addCBP("weblogic.servlet.internal.ServletOutputStreamImpl", new ServletOutputStreamImplCBP());
      services.addCBP("weblogic.servlet.internal.ChunkOutputWrapper", new ChunkOutputWrapperCBP());
    }
  }
}
