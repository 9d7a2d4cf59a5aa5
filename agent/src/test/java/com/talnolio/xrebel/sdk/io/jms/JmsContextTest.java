package com.talnolio.xrebel.sdk.io.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.talnolio.xrebel.ScheduledTaskData;
import com.talnolio.xrebel.async.AsyncRequestListener;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.PropertySource;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.io.jms.JmsDataBuilder;
import com.talnolio.xrebel.io.jms.JmsQuery;
import com.talnolio.xrebel.io.jms.JmsRequestData;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.FinishedRequestCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.jms.messages.XrTextMessage;
import com.talnolio.xrebel.stats.RequestContextListener2;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.traces.sdk.StackProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;

/**
 * JMS: the calls the instrumented MessageProducer.send and MessageListener.onMessage make
 * (startCall/endCall around a send, start/stop around onMessage) are driven on JmsContext with a
 * message that carries the interfaces the agent adds to javax.jms types, behind the licence check.
 */
public class JmsContextTest {

  /** A text message sent to queue "orders", as the agent sees it once XrJmsMessage is added. */
  public static class OrderMessage implements XrJmsMessage, XrTextMessage {
    public Object getJMSDestination() {
      return new OrdersQueue();
    }

    public Object getJMSReplyTo() {
      return null;
    }

    public int getJMSDeliveryMode() {
      // 2 is the JMS DeliveryMode.PERSISTENT value, which the send test expects to see as
      // "PERSISTENT".
      return 2;
    }

    public long getJMSExpiration() {
      return 0;
    }

    public int getJMSPriority() {
      // 4 is the JMS default priority.
      return 4;
    }

    public String getJMSMessageID() {
      return "ID:1";
    }

    public long getJMSTimestamp() {
      return 0;
    }

    public String getJMSCorrelationID() {
      return null;
    }

    public String getJMSType() {
      return null;
    }

    public boolean getJMSRedelivered() {
      return false;
    }

    public Enumeration getPropertyNames() {
      return Collections.enumeration(Collections.singletonList("tenant"));
    }

    /**
     * Answers "acme" for any name; "tenant" is the only name listed.
     */
    public String getStringProperty(String name) {
      return "acme";
    }

    public String getText() {
      return "order 42";
    }
  }

  public static class OrdersQueue implements XrQueue {
    public String getQueueName() {
      return "orders";
    }
  }

  private final List<RequestContext> submitted = new ArrayList<RequestContext>();
  private final RebelConfiguration configuration = new RebelConfiguration(new PropertySource() {
    public String getProperty(String name) {
      return null;
    }
  }, new File(System.getProperty("java.io.tmpdir")));
  private final IOManager io = new IOManager(configuration, new StackProvider() {
    public StackSnapshot getStackSnapshot() {
      return null;
    }
  }, Optional.absent(), Optional.absent(), Optional.absent());
  private final JmsContext jms = new JmsContext(
      new RequestFinisher(new FinishedRequestCollector() {
        public void submit(RequestContext ctx) {
          submitted.add(ctx);
        }
      }, Optional.<AsyncRequestListener>absent(), Optional.<RequestContextListener2>absent()),
      io, new JmsDataBuilder(io, configuration),
      new RequestContextListeners(Collections.<RequestContextListener>emptySet()),
      new RequestContextFilter() {
        public boolean shouldStartContext(RequestContext ctx) {
          return true;
        }
      });

  @Test
  public void sendInsideARequestIsRecordedWithItsDestinationAndBody() {
    // A send is recorded only inside a running request, so one is started first and stopped in
    // finally.
    RequestContext request = CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
      public RequestContext get() {
        return new RequestContext(new ScheduledTaskData(0, 0, Object.class), ContextType.HTTP);
      }
    });
    OrderMessage message = new OrderMessage();
    try {
      jms.startCall();
      jms.startCall(); // a send delegating to another instrumented send
      // The endCalls pair with the startCalls in reverse order; only the outermost pair may
      // produce a query.
      jms.endCall(message, null);
      jms.endCall(message, null);
    } finally {
      CurrentSinks.stop(request);
    }

    List<IOQuery> queries = new ArrayList<IOQuery>(request.getElements(IOQuery.class));
    assertEquals("one event for the outermost send", 1, queries.size());
    JmsQuery query = (JmsQuery) queries.get(0);
    // The title is "send: " followed by the destination, and a queue destination reads "queue/"
    // plus its name.
    assertEquals("send: queue/orders", query.title);
    assertEquals("TextMessage", query.info.messageType);
    assertEquals("order 42", query.info.messageText);
    // Header index 1 is the delivery mode, rendered by name rather than as the number 2.
    assertEquals("PERSISTENT", query.info.headers.get(1).value);
  }

  @Test
  public void onMessageRunsAsItsOwnRequest() {
    OrderMessage message = new OrderMessage();
    // With no request running, onMessage's context becomes the primary one. stop must be called to
    // end it.
    RequestContext context = jms.start(OrderMessage.class, message);
    assertSame(context, CurrentSinks.getPrimaryContext());
    jms.stop(context);

    JmsRequestData data = (JmsRequestData) context.requestData;
    assertEquals("queue/orders", data.destination);
    assertEquals(OrderMessage.class.getName(), data.className);
  }
}
