/*
 * Registers the Undertow bytecode processors by target class name. The initial handler and the
 * request and response implementations are always patched. The output stream, print writer and
 * print writer delegate, which carry the injection manager for response output, are patched only
 * when injection is enabled.
 */
package com.talnolio.xrebel.reqint.undertow;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;
import com.talnolio.xrebel.reqint.http.XrHttpServletRequestCBP;
import com.talnolio.xrebel.reqint.http.XrHttpServletResponseCBP;
import com.talnolio.xrebel.sdk.BoottimeServices;

public class UndertowPatcher implements ServletContainerPatcher {

	@Override
	public void patch(RebelConfiguration conf, BoottimeServices boot) {

		boot.addCBP("io.undertow.servlet.handlers.ServletInitialHandler", new ServletInitialHandlerCBP());

		boot.addCBP("io.undertow.servlet.spec.HttpServletRequestImpl", new XrHttpServletRequestCBP());
		boot.addCBP("io.undertow.servlet.spec.HttpServletResponseImpl", new XrHttpServletResponseCBP());

		if (conf.injectionEnabled) {
			boot.addCBP("io.undertow.servlet.spec.ServletOutputStreamImpl", new ServletOutputStreamImplCBP());
			boot.addCBP("io.undertow.servlet.spec.ServletPrintWriter", new ServletPrintWriterCBP());
			boot.addCBP("io.undertow.servlet.spec.ServletPrintWriterDelegate", new ServletPrintWriterDelegateCBP());
		}
	}
}
