/*
 * Captures a session's id and its attributes once, in the constructor. Later reads return those
 * captured values without going back to the session. The map holds the same value objects the
 * session returned when the snapshot was taken.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.servlet.XrHttpSession;
import com.talnolio.xrebel.session.SessionSnapshotSource;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class SessionSnapshot implements SessionSnapshotSource {

  private static final Logger LOG = LoggerFactory.getLogger("Session");

  private final SessionBlacklist owner;
  private final Object sessionId;
  private final Map<String, Object> attributes;

  public SessionSnapshot(XrHttpSession session, SessionBlacklist owner) {
    this.owner = owner;
    this.sessionId = SessionIdHelper.getId(session);
    this.attributes = readAttributes(session);
  }

  @Override
  public Object getSessionId() {
    return sessionId;
  }

  @Override
  public Map<String, Object> getAttributes() {
    return attributes;
  }

  private static Map<String, Object> readAttributes(XrHttpSession session) {
    Map<String, Object> atts = new HashMap<String, Object>();
    // Each enumerated name is read once and stored under that name; a null value is stored as
    // null, and the logged count equals the number of names enumerated.
    Enumeration<String> en = session.getAttributeNames();
    int foundAtts = 0;
    while (en.hasMoreElements()) {
      String name = en.nextElement();
      atts.put(name, session.getAttribute(name));
      foundAtts++;
    }
    LOG.debug("Number of attributes in session: " + foundAtts);
    return atts;
  }

}
