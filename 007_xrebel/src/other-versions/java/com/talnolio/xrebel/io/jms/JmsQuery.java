/*
 * IO query recorded for one sent JMS message; the query text given to IOQuery is "send: " plus the
 * destination, such as "send: queue/orders", and the driver name is derived from the message class
 * name.
 */
package com.talnolio.xrebel.io.jms;

import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.protocol.JmsInfo;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.ClassNames;

import java.util.List;

public class JmsQuery extends IOQuery {
  public final JmsInfo info;
  
  public JmsQuery(long timestamp, long duration, String messageClassName, String messageType, String destination, List<Pair> headers, List<Pair> properties, StackTraceBuilder stackTrace, String textBody, List<Pair> mapEntries, Exception exception) {
    super(IOQueryData.QueryType.jms, timestamp, duration, describeSend(destination), "", stackTrace, ClassNames.toDriverName(messageClassName));
    // Assigned after super, whose arguments include no exception.
    this.exception = exception;
    // Kept for JmsIOQueryConverter, which passes it on in the protocol object.
    info = new JmsInfo(messageClassName, messageType, destination, headers, properties, textBody, mapEntries);
  }

  private static String describeSend(String destination) {
    return "send: " + destination;
  }
}
