/*
 * Supplies collected I/O queries for a collector context, mapped to any output type by the given
 * converter, plus ORM stack info for that context.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.protocol.StackInfo;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.List;

public interface IOProvider {
  <T> List<T> getQueries(CollectorContext context, ProtocolConverter<IOQuery, T> converter);

  List<StackInfo> getOrmQueries(CollectorContext context);
}
