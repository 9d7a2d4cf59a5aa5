/*
 * Identifies a web application deployment by its servlet context, as one kind of AppSourceInfo.
 */
package com.talnolio.xrebel.sdk.appsourceinfo;

import com.talnolio.xrebel.sdk.servlet.XrServletContext;

/**
 * Web application specific App source info
 */
public class WebAppSourceInfo implements AppSourceInfo{
	public final XrServletContext servletContext;

	public WebAppSourceInfo(XrServletContext servletContext) {
		this.servletContext = servletContext;
	}
}
