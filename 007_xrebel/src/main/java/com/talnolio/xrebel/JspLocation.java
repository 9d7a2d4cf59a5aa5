/*
 * Value holder for a resolved JSP or tag source location (kind, package, file path, class or
 * method name) plus optional parameters, convertible to the protocol's JspStackInfo.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.protocol.JspStackInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class JspLocation {

	public final JspPathResolver.JspPathKind kind;

	public final String packageName;

	public final String path;

	public final String className;

	/**
	 * Stays null until the first putParam, so getParams and toStackInfo can pass null; the
	 * LinkedHashMap keeps insertion order.
	 */
	private volatile Map<String,String> params = null;

	public JspLocation(JspPathResolver.JspPathKind kind, String packageName, String path, String className) {
		this.kind = kind;
		this.packageName = packageName;
		this.path = path;
		this.className = className;
	}

	public void putParam(String key, String value) {
		if(params == null)
			params = new LinkedHashMap<String, String>();
		params.put(key, value);
	}

	public Map<String, String> getParams() {
		return params;
	}

	public JspStackInfo toStackInfo() {
		return new JspStackInfo(path, packageName, className, getParams());
	}
}
