/*
 * Exposes a cookie's name and value as two read-only accessors.
 */
package com.talnolio.xrebel.sdk.servlet;

public interface XrCookie {

  public String getName();

  public String getValue();

}
