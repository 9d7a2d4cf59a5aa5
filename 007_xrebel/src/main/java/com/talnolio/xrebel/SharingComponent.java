/*
 * Accepts POSTs on the "sharing" endpoint and appends the page, url and deleteUrl request
 * parameters through a FileLogWriter on shares.txt in the configured storage directory. It answers
 * JSON true; other methods are rejected, and a failed write becomes a "Failed to save trace"
 * error.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.io.File;
import java.io.IOException;

@Singleton
public class SharingComponent implements ApiEndpoint {

	private final FileLogWriter shares;

	@Inject
	public SharingComponent(RebelConfiguration configuration) {
		// The file is fixed at construction, and because the component is a singleton, one writer
		// serves every request.
		shares = new FileLogWriter(new File(configuration.storageDir, "shares.txt"));
	}

	@Override
	public String getName() {
		return "sharing";
	}

	@Override
	public ResponseBody service(XrServletContext ctx, XrHttpServletRequest request, ApiRequest apiRequest) throws IOException {
		if (request.getMethod().equals("POST")) {
			try {
				shares.write(request.getParameter("page"), request.getParameter("url"), request.getParameter("deleteUrl"));
				return ResponseBody.ofJson(true);
			} catch (IOException e) {
				throw XRex.error("Failed to save trace", e);
			}
		} else {
			throw XRex.error("Method not allowed");
		}
	}
}
