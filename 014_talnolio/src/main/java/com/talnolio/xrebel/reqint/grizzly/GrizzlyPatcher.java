/*
 * Registers bytecode processors against Grizzly class names at boot. They hook response, session
 * and output-buffer behaviour, add request preprocessing in HttpHandler, detect GlassFish through
 * ContainerMapper, and trace HttpHandler subclasses that declare their own service method.
 */
package com.talnolio.xrebel.reqint.grizzly;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;

public class GrizzlyPatcher implements ServletContainerPatcher {

  @Override
  public void patch(RebelConfiguration config, BoottimeServices bootServices) {
    // The interceptor setter that ResponseCBP injects calls __xr__setInjectionManager and
    // __xr__setMemoryManager on the output buffer, and those are added by OutputBufferCBP below.
    bootServices.addCBP("org.glassfish.grizzly.http.server.Response", new ResponseCBP());
    bootServices.addCBP("org.glassfish.grizzly.http.server.Session", new SessionCBP());
    bootServices.addCBP("org.glassfish.grizzly.http.io.OutputBuffer", new OutputBufferCBP());
    
    // Intercept main request processing
    bootServices.addCBP("org.glassfish.grizzly.http.server.HttpHandler", new HttpHandlerCBP());
    
    // Detect if we are running inside GlassFish
    bootServices.addCBP("com.sun.enterprise.v3.services.impl.ContainerMapper", new GlassfishDetectionCBP());
    
    // Tracing of custom HttpHandler implementations
    bootServices.addCBPForSubclasses("org.glassfish.grizzly.http.server.HttpHandler", new CustomHttpHandlersCBP());
  }

}
