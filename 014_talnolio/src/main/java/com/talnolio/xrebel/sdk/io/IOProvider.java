/*
 * Returns a non-null list of type T for a request context, produced with a converter from IOQuery.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.List;

public interface IOProvider {
  @Nonnull
  <T> List<T> getIOEvents(RequestContext requestContext, ProtocolConverter<IOQuery, T> converter);
}
