/*
 * Implemented by objects that turn themselves into a protocol EventMapping, which must never be
 * null.
 */
package com.talnolio.xrebel.http;

import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;

public interface ProtocolMappable {
  @Nonnull
  EventMapping toProtocolObject();
}
