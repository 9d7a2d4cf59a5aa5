package org.zeroturnaround.jrebel.client.metrics;

import java.util.Collections;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONObject;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.backend.MetricsHttpClientHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The IDE client's usage reports. Each message is posted as JSON ({"event": type, "properties": {...}})
 * to the URL of the system property rebel.ide.metrics_url; without that setting nothing is sent.
 */
public final class IdeMetricsInstance {

  private static final Log log = Log.getInstance(IdeMetricsInstance.class);

  /**
   * Ten seconds, handed to the client helper.
   */
  private static final int TIMEOUT_MS = 10000;

  private static final Metrics INSTANCE = new Metrics(IdeMetricsInstance::post,
      Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());

  private IdeMetricsInstance() {
  }

  public static Metrics getInstance() {
    return INSTANCE;
  }

  private static boolean post(ReportMessage message) {
    // The property is read on every post, so setting it at run time takes effect.
    String url = System.getProperty("rebel.ide.metrics_url");
    if (url == null || url.isEmpty()) {
      log.debug("No metrics URL set, not sending {}", message);
      // false means the message was not delivered.
      return false;
    }
    JSONObject json = new JSONObject();
    json.put("event", message.getType().name());
    json.put("properties", new JSONObject(message.getProperties()));
    HttpPost post = new HttpPost(url);
    post.setEntity(new StringEntity(json.toString(), ContentType.APPLICATION_JSON));
    // Each message gets a new client, closed after the post.
    try (CloseableHttpClient client = MetricsHttpClientHelper.defaultClient(TIMEOUT_MS).build()) {
      // Only the status code is taken from the response.
      int code = client.execute(post, response -> response.getCode());
      log.debug("Metrics message {} sent, status {}", message.getType(), code);
      // Only a 2xx status counts as delivered.
      return code >= 200 && code < 300;
    }
    catch (Exception e) {
      log.debug("Failed to send metrics message {}: {}", message.getType(), e.getMessage());
      return false;
    }
  }
}
