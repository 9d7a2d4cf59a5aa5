package org.zeroturnaround.javarebel.reporting;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Builds usage report messages and hands them to a transport on the shared scheduler thread, so a
 * caller never waits for the network. The interceptors wrap the send, the first one outermost.
 */
public class Metrics {

  private static final Log log = Log.getInstance(Metrics.class);

  private final Transport transport;
  private final Map<String, Object> sdkLicenseInfo;
  private final Map<String, Object> userMetadata;
  private final Map<String, Object> jRebelMetadata;

  public Metrics(Transport transport, Map<String, Object> sdkLicenseInfo, Map<String, Object> userMetadata,
      Map<String, Object> jRebelMetadata) {
    this.transport = transport;
    this.sdkLicenseInfo = sdkLicenseInfo;
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
  }

  public Future<Boolean> sendMessage(MessageBuilder builder) {
    return sendMessage(builder, Collections.<MessageInterceptor>emptyList());
  }

  public Future<Boolean> sendMessage(MessageBuilder builder, List<MessageInterceptor> interceptors) {
    // The returned Future gives false when the builder returns null, the transport refuses, or a
    // runtime exception occurs. Errors surface through Future.get.
    return SharedScheduler.getExecutor().submit(() -> send(builder, interceptors));
  }

  private boolean send(MessageBuilder builder, List<MessageInterceptor> interceptors) {
    try {
      // Each message gets fresh copies, so a builder may change the maps without touching the
      // shared ones or later messages.
      ReportMessage message = builder.build(new LinkedHashMap<>(sdkLicenseInfo), new LinkedHashMap<>(userMetadata),
          new LinkedHashMap<>(jRebelMetadata));
      // A builder returns null to skip the message; nothing is sent.
      if (message == null) {
        return false;
      }
      MessageInterceptor.Sender chain = transport::send;
      // Wrapping from the last interceptor inward leaves the first one outermost. For [a, b],
      // a.around calls b.around, which calls transport.send.
      for (int i = interceptors.size() - 1; i >= 0; i--) {
        MessageInterceptor interceptor = interceptors.get(i);
        // This captures the current chain in a final local; the lambda must not see the variable
        // that is reassigned on the next pass.
        MessageInterceptor.Sender next = chain;
        chain = m -> interceptor.around(m, next);
      }
      return chain.send(message);
    }
    catch (RuntimeException e) {
      // Failures go only to the debug log, so a report never disturbs the sending thread's other
      // tasks.
      log.debug("Failed to send report message", e);
      return false;
    }
  }

  /** Builds a message from the licence information and metadata it is sent with. */
  public interface MessageBuilder {
    ReportMessage build(Map<String, Object> sdkLicenseInfo, Map<String, Object> userMetadata,
        Map<String, Object> jRebelMetadata);
  }

  /** Delivers a message; returns false when it was not delivered. */
  public interface Transport {
    boolean send(ReportMessage message);
  }
}
