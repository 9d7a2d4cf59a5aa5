/*
 * Returns the session's getId() value, typed as a plain Object.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrHttpSession;

public class SessionIds {
  public static Object getSessionId(XrHttpSession session) {
    return session.getId();
  }
}
