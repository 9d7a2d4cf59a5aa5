/*
 * Read-only session view: its id and its attributes by name.
 */
package com.talnolio.xrebel.sdk.servlet;

import java.util.Enumeration;

public interface XrHttpSession {

  Enumeration<String> getAttributeNames();

  Object getAttribute(String key);

  String getId();
}
