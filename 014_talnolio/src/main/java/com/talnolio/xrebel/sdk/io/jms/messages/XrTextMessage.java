/*
 * Declares a single accessor that returns a message body as text.
 */
package com.talnolio.xrebel.sdk.io.jms.messages;

public interface XrTextMessage {
  String getText();
}
