package com.talnolio.xrebel.reqint.undertow;

import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;
import com.talnolio.xrebel.reqint.http.XrHttpServletRequestCBP;
import com.talnolio.xrebel.reqint.http.XrHttpServletResponseCBP;

/**
 * Registers bytecode hooks on Undertow servlet classes, keyed by fully qualified class name.
 */
public class UndertowPatcher implements ServletContainerPatcher {

    @Override
    public void patch(RebelConfiguration conf, BoottimeServices bs) {
        // request integration hooks
        bs.registerHook("io.undertow.servlet.handlers.ServletInitialHandler", new ServletInitialHandlerCBP());
        bs.registerHook("io.undertow.servlet.spec.HttpServletRequestImpl", new XrHttpServletRequestCBP());
        bs.registerHook("io.undertow.servlet.spec.HttpServletResponseImpl", new XrHttpServletResponseCBP());
        // body instrumentation
        if (conf.captureResponseBody) {
            bs.registerHook("io.undertow.servlet.spec.ServletOutputStreamImpl", new ServletOutputStreamImplCBP());
            bs.registerHook("io.undertow.servlet.spec.ServletPrintWriter", new ServletPrintWriterCBP());
            bs.registerHook("io.undertow.servlet.spec.ServletPrintWriterDelegate", new ServletPrintWriterDelegateCBP());
        }
    }

}
