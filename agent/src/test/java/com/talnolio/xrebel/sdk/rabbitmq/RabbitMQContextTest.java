package com.talnolio.xrebel.sdk.rabbitmq;

import static org.junit.Assert.assertEquals;

import com.talnolio.xrebel.RabbitMqIoQuery;
import com.talnolio.xrebel.RabbitMqRequestData;
import com.talnolio.xrebel.ScheduledTaskData;
import com.talnolio.xrebel.async.AsyncRequestListener;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.PropertySource;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.FinishedRequestCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.jms.JmsContext;
import com.talnolio.xrebel.sdk.protocol.source.RabbitMessageInfo;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.stats.RequestContextListener2;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.traces.sdk.StackProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * RabbitMQ: what the instrumented client hands over on basicPublish (ChannelN) and on
 * handleDelivery (Consumer implementations), with the client's Envelope and BasicProperties seen
 * through the interfaces the agent adds to them, driven directly behind the licence check.
 */
public class RabbitMQContextTest {

  /**
   * Publish and delivery read the same properties; "tenant" is the only header, so it is the first
   * one listed.
   */
  static class JsonProperties implements XrBasicProperties {
    public String getContentType() { return "application/json"; }
    public String getContentEncoding() { return "UTF-8"; }
    public Map<String, Object> getHeaders() { return Collections.<String, Object>singletonMap("tenant", "acme"); }
    public Integer getDeliveryMode() { return 2; }
    public Integer getPriority() { return null; }
    public String getReplyTo() { return null; }
    public String getMessageId() { return "m-1"; }
    public Date getTimestamp() { return null; }
    public String getUserId() { return null; }
    public String getAppId() { return null; }
  }

  static class OrdersEnvelope implements XrEnvelope {
    public String getExchange() { return "orders"; }
    public String getRoutingKey() { return "order.created"; }
  }

  /**
   * No property is set, so every setting takes its default.
   */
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
  private final RabbitMQContext rabbit = new RabbitMQContext(
      new RequestFinisher(new FinishedRequestCollector() {
        public void submit(RequestContext ctx) {
        }
      }, Optional.<AsyncRequestListener>absent(), Optional.<RequestContextListener2>absent()),
      io, configuration, new RequestContextListeners(Collections.<RequestContextListener>emptySet()),
      new RequestContextFilter() {
        public boolean shouldStartContext(RequestContext ctx) {
          return true;
        }
      }, Optional.<JmsContext>absent());

  @Test
  public void publishInsideARequestIsRecordedWithPropertiesAndTextBody() {
    // The publish has to happen inside a started context for the query to land on it.
    RequestContext request = CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
      public RequestContext get() {
        return new RequestContext(new ScheduledTaskData(0, 0, Object.class), ContextType.HTTP);
      }
    });
    // Stopping in finally ends the context even when the register throws.
    try {
      rabbit.registerRabbitMessage(new TimeMeasurement(System.currentTimeMillis(), System.nanoTime(), 1000),
          "orders", "order.created", new JsonProperties(), "{\"id\":42}".getBytes(), null);
    } finally {
      CurrentSinks.stop(request);
    }

    // The elements are copied into a list only so they can be indexed; the title is "publish: "
    // followed by the exchange.
    List<IOQuery> queries = new ArrayList<IOQuery>(request.getElements(IOQuery.class));
    assertEquals(1, queries.size());
    RabbitMqIoQuery query = (RabbitMqIoQuery) queries.get(0);
    assertEquals("publish: orders", query.title);
    RabbitMessageInfo info = query.message.toSourceInfo();
    assertEquals("order.created", info.routingKey);
    // The body bytes come back as the same text.
    assertEquals("{\"id\":42}", info.body);
    assertEquals("tenant", info.headers.get(0).name);
  }

  @Test
  public void deliveryRunsAsItsOwnRequest() {
    // No request is started around the delivery; start opens a context of its own from the class,
    // method name, consumer tag, envelope, properties and body.
    RequestContext context = rabbit.start(OrdersEnvelope.class, "handleDelivery", "ctag-1", new OrdersEnvelope(),
        new JsonProperties(), "{\"id\":42}".getBytes());
    rabbit.stop(context);

    RabbitMqRequestData data = (RabbitMqRequestData) context.requestData;
    assertEquals("orders", data.envelope.getExchange());
    // The consumer tag is what ends up as consumerQueue.
    assertEquals("ctag-1", data.consumerQueue);
  }
}
