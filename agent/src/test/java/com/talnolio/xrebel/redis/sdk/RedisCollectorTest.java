package com.talnolio.xrebel.redis.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.RedisIOQuery;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.traces.sdk.StackProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Redis: the calls the instrumented Jedis connection makes (send, flush, read) are driven
 * directly on the collector, behind the licence check; the collector hands finished queries to
 * the IO sink.
 */
public class RedisCollectorTest {

  private final List<IOQuery> recorded = new ArrayList<IOQuery>();
  /**
   * The sink keeps every query handed to it, and reports itself always active.
   */
  private final RedisCollector collector = new RedisCollector(new IOCollector() {
    public void add(IOQuery ioQuery) {
      recorded.add(ioQuery);
    }

    public StackProvider stackProvider() {
      return new StackProvider() {
        public StackSnapshot getStackSnapshot() {
          return null;
        }
      };
    }

    public boolean isActive() {
      return true;
    }
  });

  /**
   * The duration is given in nanoseconds; the start is the current wall-clock time and nanoTime.
   */
  private static TimeMeasurement took(long nanos) {
    return new TimeMeasurement(System.currentTimeMillis(), System.nanoTime(), nanos);
  }

  @Test
  public void transactionIsOneQueryWithItsCommandsAndRows() {
    Object connection = new Object();
    // MULTI, SET, GET and EXEC are sent as one pipeline, then flushed once.
    collector.registerSend(connection, "MULTI", took(10), null);
    collector.registerSend(connection, "SET", took(10), null, "k".getBytes(), "v".getBytes());
    collector.registerSend(connection, "GET", took(10), null, "k".getBytes());
    collector.registerSend(connection, "EXEC", took(10), null);
    collector.registerFlush(connection, took(10), null);
    // The replies come in order: OK for MULTI, QUEUED for SET and for GET, then EXEC's reply.
    collector.registerRead(connection, "OK".getBytes(), took(10), null);
    collector.registerRead(connection, "QUEUED".getBytes(), took(10), null);
    collector.registerRead(connection, "QUEUED".getBytes(), took(10), null);
    assertEquals("nothing is reported before EXEC's reply", 0, recorded.size());
    // EXEC's reply is a list with one entry per queued command.
    collector.registerRead(connection, Arrays.<Object>asList("OK".getBytes(), "v".getBytes()), took(10), null);

    assertEquals(1, recorded.size());
    RedisIOQuery query = (RedisIOQuery) recorded.get(0);
    assertEquals("MULTI", query.message.cmd);
    assertEquals(3, query.message.subMessages.size());
    assertEquals("GET", query.message.subMessages.get(1).cmd);
    // SET's "OK" is not counted as a row; GET's "v" is.
    assertEquals("only GET's value counts as a row", 1, query.numRowsProcessed);
    // 4 sends + 1 flush + 4 reads, each 10: 9 × 10 = 90.
    assertEquals(90, query.duration);
  }

  @Test
  public void failedSendIsReportedAtOnceWithItsException() {
    Object connection = new Object();
    IOException failure = new IOException("connection reset");
    // A send given a failure is reported at once, without waiting for a flush or a read.
    collector.registerSend(connection, "GET", took(5), failure, "k".getBytes());

    assertEquals(1, recorded.size());
    assertSame(failure, recorded.get(0).exception);
    // the failed request is no longer pending: a late reply is not attached to it
    collector.registerRead(connection, "v".getBytes(), took(5), null);
    assertEquals(1, recorded.size());
  }

  @Test
  public void discardedTransactionIsReportedAndLaterCommandsStandAlone() {
    Object connection = new Object();
    collector.registerSend(connection, "MULTI", took(10), null);
    collector.registerSend(connection, "SET", took(10), null, "k".getBytes(), "v".getBytes());
    // DISCARD ends the transaction. It is reported once the third reply, DISCARD's OK, is read.
    collector.registerSend(connection, "DISCARD", took(10), null);
    collector.registerFlush(connection, took(10), null);
    collector.registerRead(connection, "OK".getBytes(), took(10), null);
    collector.registerRead(connection, "QUEUED".getBytes(), took(10), null);
    collector.registerRead(connection, "OK".getBytes(), took(10), null);

    assertEquals(1, recorded.size());
    assertEquals("MULTI", ((RedisIOQuery) recorded.get(0)).message.cmd);

    // After the discard no transaction is open, so GET becomes a query of its own.
    collector.registerSend(connection, "GET", took(5), null, "k".getBytes());
    collector.registerFlush(connection, took(5), null);
    collector.registerRead(connection, "v".getBytes(), took(5), null);
    assertEquals(2, recorded.size());
    assertEquals("GET", ((RedisIOQuery) recorded.get(1)).message.cmd);
  }

  @Test
  public void failedSendInAPipelineIsReportedWithItsException() {
    Object connection = new Object();
    IOException failure = new IOException("connection reset");
    collector.registerSend(connection, "SET", took(5), null, "k".getBytes(), "v".getBytes());
    // SET was sent without failure and is still pending. Only the failed GET is reported.
    collector.registerSend(connection, "GET", took(5), failure, "k".getBytes());

    assertEquals(1, recorded.size());
    assertSame(failure, recorded.get(0).exception);
  }
}
