package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrHttpSession;

/**
 * Utility class that returns the id of a session.
 */
public class SessionIds {
	
	public static Object getSessionId(XrHttpSession session) {
		return session.getId();
	}
	
}
