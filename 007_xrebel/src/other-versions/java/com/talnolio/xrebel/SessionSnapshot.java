/*
 * Captures a session when the object is constructed. It stores the session id from SessionIds and
 * copies every attribute name and value into a new HashMap, which getValue and getAttributes
 * return. Attributes later added to or removed from the session don't appear in this map, but the
 * stored values are the same objects the session held.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.servlet.XrHttpSession;
import com.talnolio.xrebel.session.SnapshotDetails;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class SessionSnapshot implements SnapshotDetails {

  private static final Logger logger = LoggerFactory.getLogger("Session");

  private final GraphObjectFilter filter;
  private final Object sessionId;
  private final Map<String, Object> attributes;


  public SessionSnapshot(XrHttpSession session, GraphObjectFilter filter) {
    this.filter = filter;
    this.sessionId = SessionIds.getSessionId(session);
    this.attributes = readAttributes(session);
  }

  @Override
  public Object getValue() {
    return this.sessionId;
  }

  @Override
  public Map<String, Object> getAttributes() {
    // Every caller gets the same mutable map, so a change made through one reference is seen
    // through all of them.
    return attributes;
  }
  
  private static Map<String, Object> readAttributes(XrHttpSession session) {
    Map<String, Object> attributes = new HashMap<String, Object>();
    
    Enumeration<String> e = session.getAttributeNames();
    // c counts the names read from the enumeration; it matches the map size unless a name is
    // repeated.
    int c = 0;
    while (e.hasMoreElements()) {
      String name = e.nextElement();
      // A null attribute value is still stored under its name, since HashMap accepts null values.
      attributes.put(name, session.getAttribute(name));
      c++;
    }
    
    logger.debug("Number of attributes in session: " + c);
    return attributes;
  }
  
}
