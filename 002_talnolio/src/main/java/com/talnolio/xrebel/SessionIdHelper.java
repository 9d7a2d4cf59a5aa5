/*
 * Returns the session's id, typed as Object.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrHttpSession;

public class SessionIdHelper {

  public static Object getId(XrHttpSession session) {
    return session.getId();
  }
}
