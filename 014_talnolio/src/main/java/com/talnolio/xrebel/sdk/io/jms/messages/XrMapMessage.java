/*
 * Declares read access to a keyed message body: value lookup by key and enumeration of keys.
 */
package com.talnolio.xrebel.sdk.io.jms.messages;

import java.util.Enumeration;

public interface XrMapMessage {
  Object getObject(String key);
  Enumeration getMapNames();
}
