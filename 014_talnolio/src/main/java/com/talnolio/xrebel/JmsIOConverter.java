/*
 * Converts JMS queries into JmsIOEvent objects. It copies the common query fields and the JmsQuery
 * info, and takes the throwable id and sampling info from the IOQueryConverter base.
 * toProtocolObject is the entry point used by the dispatcher and only casts before delegating.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.io.jms.JmsQuery;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.io.JmsIOEvent;

@Singleton
public class JmsIOConverter extends IOQueryConverter {

  public JmsIOConverter() {
    // The base class is given JmsQuery.class, the key under which the dispatcher finds this
    // converter.
    super(JmsQuery.class);
  }

  /**
   * Caller must pass a JmsQuery; the cast below throws otherwise.
   */
  public IOEvent toJmsEvent(IOQuery ioQuery, RequestContext context) {
    return new JmsIOEvent(
            ioQuery.queryId,
            ioQuery.timestamp,
            ioQuery.duration,
            ioQuery.title,
            getThrowableId(ioQuery.exception, context),
            ((JmsQuery) ioQuery).info,
            getSamplingInfo(ioQuery)
    );
  }

  @Override
  public Object toProtocolObject(Object internalObject, RequestContext context) {
    return toJmsEvent((IOQuery) internalObject, context);
  }
}
