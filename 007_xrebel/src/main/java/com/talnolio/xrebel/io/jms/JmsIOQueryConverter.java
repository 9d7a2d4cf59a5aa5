/*
 * Turns a recorded JmsQuery into the JmsIOQueryData protocol object, copying the common IOQuery
 * fields and attaching the query's JmsInfo.
 */
package com.talnolio.xrebel.io.jms;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.protocol.JmsIOQueryData;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;

@Singleton
public class JmsIOQueryConverter extends AbstractIOQueryConverter {

  public JmsIOQueryConverter() {
    // JmsQuery is the class handed to the superclass, and createProtocolObject casts to that same
    // class.
    super(JmsQuery.class);
  }

  @Override
  public IOQueryData createProtocolObject(IOQuery io, String queryString, CollectorContext context) {
    JmsQuery query = (JmsQuery) io;
    // Line numbers and the exception id are resolved through the collector context; the
    // queryString argument is not used here.
    return new JmsIOQueryData(io.queryId.toString(),
                              io.timestamp,
                              io.duration,
                              io.rawQuery,
                              AbstractIOQueryConverter.getLineNumbers(io, context),
                              io.driverName,
                              null,
                              AbstractIOQueryConverter.findExceptionIdString(io.exception, context),
                              query.info);
  }
}
