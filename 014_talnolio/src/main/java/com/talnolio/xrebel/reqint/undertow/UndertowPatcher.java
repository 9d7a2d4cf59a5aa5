/*
 * Registers bytecode processors for Undertow servlet classes by fully qualified name. The initial
 * handler and the request and response implementations are registered every time; the output
 * stream and print writer classes only when response body capture is enabled.
 */
package com.talnolio.xrebel.reqint.undertow;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;
import com.talnolio.xrebel.reqint.http.XrHttpServletRequestCBP;
import com.talnolio.xrebel.reqint.http.XrHttpServletResponseCBP;

public class UndertowPatcher implements ServletContainerPatcher {

    @Override
    public void patch(RebelConfiguration conf, BoottimeServices bs) {
        // request integration hooks
        bs.addCBP("io.undertow.servlet.handlers.ServletInitialHandler", new ServletInitialHandlerCBP());
        bs.addCBP("io.undertow.servlet.spec.HttpServletRequestImpl", new XrHttpServletRequestCBP());
        bs.addCBP("io.undertow.servlet.spec.HttpServletResponseImpl", new XrHttpServletResponseCBP());
        // body instrumentation
        if (conf.captureResponseBody) {
            // With captureResponseBody off, these three classes load without any body
            // instrumentation.
            bs.addCBP("io.undertow.servlet.spec.ServletOutputStreamImpl", new ServletOutputStreamImplCBP());
            bs.addCBP("io.undertow.servlet.spec.ServletPrintWriter", new ServletPrintWriterCBP());
            bs.addCBP("io.undertow.servlet.spec.ServletPrintWriterDelegate", new ServletPrintWriterDelegateCBP());
        }
    }

}
