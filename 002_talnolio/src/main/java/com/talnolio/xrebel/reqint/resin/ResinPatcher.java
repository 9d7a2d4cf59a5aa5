/*
 * Registers the Resin bytecode processors against their target class names. The request, response
 * and Invocation processors are always added. The FileServlet and ToByteResponseStream processors,
 * which serve response injection, are added only when injection is enabled in the configuration.
 */
package com.talnolio.xrebel.reqint.resin;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;
import com.talnolio.xrebel.reqint.http.XrHttpServletRequestCBP;
import com.talnolio.xrebel.reqint.http.XrHttpServletResponseCBP;
import com.talnolio.xrebel.sdk.BoottimeServices;

public class ResinPatcher implements ServletContainerPatcher {

	@Override
	public void patch(RebelConfiguration conf, BoottimeServices boot) {

		if (conf.injectionEnabled) {
			boot.addCBP("com.caucho.servlets.FileServlet",
					new FileServletCBP());
			boot.addCBP("com.caucho.server.http.ToByteResponseStream",
					new ToByteResponseStreamCBP());
		}
		boot.addCBP("com.caucho.server.http.HttpServletResponseImpl",
				new XrHttpServletResponseCBP());

		boot.addCBP("com.caucho.server.http.HttpServletRequestImpl",
				new XrHttpServletRequestCBP());
		boot.addCBP("com.caucho.server.dispatch.Invocation",
				new InvocationCBP());
	}

}
