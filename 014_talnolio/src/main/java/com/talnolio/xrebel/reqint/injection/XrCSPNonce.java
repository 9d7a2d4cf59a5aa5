/*
 * Pulls a Content-Security-Policy nonce from a request or response header and writes it into
 * placeholder tokens of injected content. Both public constructors read the header, then share the
 * private constructor that parses it. An absent header, or an IllegalAccessError while reading it,
 * leaves no nonce.
 */
package com.talnolio.xrebel.reqint.injection;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;

import java.util.Map;

public class XrCSPNonce {
	private final String nonce;

	public XrCSPNonce(XrHttpIntegrationRequest request) {
		this(readCspFromRequest(request));
	}

	public XrCSPNonce(XrHttpIntegrationResponse response) {
		this(readCspFromResponse(response));
	}

	/**
	 * Keeps the text after the last "nonce-" up to the next single quote, so "script-src
	 * 'nonce-abc1'" gives "abc1"; a null header, no marker or blank text leaves nonce null.
	 */
	private XrCSPNonce(String csp) {
		String after = StringUtils.substringAfterLast(csp, "nonce-");
		this.nonce = StringUtils.trimToNull(StringUtils.substringBefore(after, "'"));
	}

	/**
	 * With no nonce, each placeholder is removed instead of being left in the content.
	 */
	public String replace(String content) {
		return content
			.replace("${xrNonceAttribute}", nonce == null ? "" : "nonce=\"" + nonce + "\"")
			.replace("${xrNonceValue}", nonce == null ? "" : "var __xrNonce = \"" + nonce + "\";")
			.replace("${xrNonceWindowValue}", nonce == null ? "" : "window.__xrNonce = \"" + nonce + "\";")
		;
	}

	private static String readCspFromRequest(XrHttpIntegrationRequest request) {
		if (request == null) {
			return "";
		}
		try {
			return request.getHeader("Content-Security-Policy");
		} catch (IllegalAccessError ignore) {
		}
		return "";
	}

	private static String readCspFromResponse(XrHttpIntegrationResponse response) {
		try {
			if (response instanceof XrHttpServletResponse) {
				return ((XrHttpServletResponse) response).getHeader("Content-Security-Policy");
			} else if (response instanceof XrHttpServerResponse) {
				return readCspFromServerResponse((XrHttpServerResponse) response);
			}
		} catch (IllegalAccessError ignore) {
		}
		return "";
	}

	private static String readCspFromServerResponse(XrHttpServerResponse response) {
		// Header names are compared case-sensitively, and the first matching entry wins.
		for (Map.Entry e : (Iterable<Map.Entry>) response.__xr__headers()) {
			if (e.getKey().equals("Content-Security-Policy")) {
				return e.getValue().toString();
			}
		}
		return "";
	}
}
