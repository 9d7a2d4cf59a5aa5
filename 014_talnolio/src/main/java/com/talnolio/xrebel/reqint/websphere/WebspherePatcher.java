/*
 * Registers the bytecode processors with the boot-time services, keyed by class name. The web app,
 * cached servlet wrapper, and servlet request and response classes are always registered. The two
 * output stream classes are registered only when the configuration's patchOutputStreams flag is
 * set.
 */
package com.talnolio.xrebel.reqint.websphere;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;
import com.talnolio.xrebel.reqint.http.XrHttpServletRequestCBP;
import com.talnolio.xrebel.reqint.http.XrHttpServletResponseCBP;
import com.talnolio.xrebel.reqint.websphere.liberty.WCOutputStreamCBP;

public class WebspherePatcher implements ServletContainerPatcher {
	@Override
 	public void patch(RebelConfiguration conf, BoottimeServices ctx) {
		ctx.addCBP("com.ibm.ws.webcontainer.webapp.WebApp", new WebappCBP());
		ctx.addCBP("com.ibm.ws.webcontainer.servlet.CacheServletWrapper", new CacheServletWrapperCBP());
		ctx.addCBP("com.ibm.ws.webcontainer.srt.SRTServletRequest", new XrHttpServletRequestCBP());
		ctx.addCBP("com.ibm.ws.webcontainer.srt.SRTServletResponse", new XrHttpServletResponseCBP());
						
		// Without this flag the response streams are not patched, so these processors attach no
		// injection manager to them.
		if (conf.patchOutputStreams) {
			ctx.addCBP("com.ibm.ws.webcontainer.srt.SRTOutputStream", new SRTOutputStreamCBP());
			ctx.addCBP("com.ibm.ws.webcontainer.osgi.response.WCOutputStream", new WCOutputStreamCBP());
		}
	}
}
