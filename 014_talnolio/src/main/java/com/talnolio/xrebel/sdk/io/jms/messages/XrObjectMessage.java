/*
 * Declares an interface with no methods, so it serves only as a type tag.
 */
package com.talnolio.xrebel.sdk.io.jms.messages;

public interface XrObjectMessage {
}
