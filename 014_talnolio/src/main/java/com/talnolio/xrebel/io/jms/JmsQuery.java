/*
 * Records one JMS send as an IO event, with its timing and stack, and keeps the message details in
 * a JmsInfo.
 */
package com.talnolio.xrebel.io.jms;

import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.source.JmsInfo;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.util.ClassNameUtils;

import java.util.List;

public class JmsQuery extends IOQuery {

  public final JmsInfo info;

  public JmsQuery(long start, long end, String messageClassName, String messageType,
          String destination, List<Pair> headers, List<Pair> properties, StackSnapshot stack,
          String textBody, List<Pair> mapEntries, Exception exception) {
    // The event name comes from the destination, so "orders" becomes "send: orders". The empty
    // string is passed as the second text argument.
    super(IOEvent.EventType.jms, start, end, toSendName(destination), "", stack, ClassNameUtils.getMainPackageName(messageClassName));
    this.exception = exception;
    this.info = new JmsInfo(messageClassName, messageType, destination, headers, properties, textBody, mapEntries);
  }

  private static String toSendName(String destination) {
    return "send: " + destination;
  }

  @Override
  public int hashCode() {
    // Identity hashing and identity equality keep two sends with identical data as separate
    // entries in hash-based collections.
    return System.identityHashCode(this);
  }

  @Override
  public boolean equals(Object obj) {
    return this == obj;
  }
}
