/*
 * Declares no members; it serves only as a type to implement.
 */
package com.talnolio.xrebel.sdk.servlet;

public interface XRJakartaMarker {

}
