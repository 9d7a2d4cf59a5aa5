/*
 * Records one Redis command as an IO query. A Message holds the command name, its raw argument
 * bytes and any nested sub-messages. The query adds timing, row count and exception, with no title
 * or body. Equality and hashing depend only on the message.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.Arrays;
import java.util.List;

public class RedisIOQuery extends IOQuery {

  /**
   * Messages nest through subMessages, so equals and hashCode recurse into that list, which may be
   * null.
   */
  public static class Message {
    public final String cmd;
    public final byte[][] requestBody;
    public final List<Message> subMessages;

    public Message(String cmd, byte[][] requestBody, List<Message> subMessages) {
      this.cmd = cmd;
      this.requestBody = requestBody;
      this.subMessages = subMessages;
    }

    @Override
    public boolean equals(@Nullable Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Message message = (Message) o;

      if (!cmd.equals(message.cmd)) return false;
      // deepEquals compares the byte content of each argument rather than array identity, so two
      // separately read copies of the same bytes match; deepHashCode keeps the hashes in step.
      if (!Arrays.deepEquals(requestBody, message.requestBody)) return false;
      return subMessages != null ? subMessages.equals(message.subMessages) : message.subMessages == null;
    }

    @Override
    public int hashCode() {
      int result = cmd.hashCode();
      result = 31 * result + Arrays.deepHashCode(requestBody);
      result = 31 * result + (subMessages != null ? subMessages.hashCode() : 0);
      return result;
    }
  }

  public final Message message;
  
  public RedisIOQuery(long timestamp, long duration, Message message, StackSnapshot stackProvider, String driverName, 
      int numRowsProcessed, Exception exception) {
    super(IOEvent.EventType.redis, timestamp, duration, null, null, stackProvider, driverName);
    this.message = message;
    this.numRowsProcessed = numRowsProcessed;
    this.exception = exception;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    RedisIOQuery that = (RedisIOQuery) o;

    return message.equals(that.message);
  }

  @Override
  public int hashCode() {
    return message.hashCode();
  }
}
