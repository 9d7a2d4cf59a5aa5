/*
 * Fetches a JSON object from a URL on a background thread started in the constructor, and exposes
 * it as a string map. getValues never blocks: it returns the fetched map once the task is done and
 * an empty map before that. awaitValues waits up to the timeout instead. A failure in fetching or
 * in waiting is logged and yields an empty map.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonParser;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public final class RemoteConfigSource implements ConfigSource {
  private static final Logger LOG = LoggerFactory.getLogger("Remote Configuration");

  /**
   * Used three ways: as the connect timeout, as the read timeout, and as the wait limit in
   * awaitValues.
   */
  private final int timeoutMillis;

  /**
   * The task is created and run once, and every later read sees that same result.
   */
  private final FutureTask<Map<String, String>> pendingValues;

  RemoteConfigSource(final URL url, int timeoutMillis) {
    this.timeoutMillis = timeoutMillis;

    this.pendingValues = new FutureTask<Map<String, String>>(new Callable<Map<String, String>>() {
      public Map<String, String> readValues() throws Exception {
        Map<String, String> values = fetchValues(url);
        LOG.debug("Read remote conf: {}", values);
        return values;
      }

      @Override
      public Map<String, String> call() throws Exception {
        return readValues();
      }
    });

    // The fetch starts on a new thread as soon as the object is constructed, so the constructor
    // itself returns at once.
    new Thread(pendingValues).start();
  }

  public Map<String, String> awaitValues() {
    try {
      // Waits at most timeoutMillis; for example, with 3000 the caller waits up to 3 seconds. On a
      // timeout the task keeps running, so a later getValues can still see its result.
      return pendingValues.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      LOG.warn("Reading remote conf failed: " + e);
      return Collections.emptyMap();
    }
  }

  @Override
  public Map<String, String> getValues() {
    // isDone guarantees that the following get returns at once.
    if (pendingValues.isDone()) {
      return awaitValues();
    } else {
      return Collections.emptyMap();
    }
  }

  private Map<String, String> fetchValues(URL url) {
    InputStreamReader reader = null;
    try {
      LOG.debug("Reading remote conf");

      URLConnection urlConnection = url.openConnection();
      urlConnection.setConnectTimeout(timeoutMillis);
      urlConnection.setReadTimeout(timeoutMillis);

      reader = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");

      // AUTO_CLOSE_SOURCE has the parser close the reader when it finishes, and the close in
      // finally covers the paths where parsing fails.
      return new ObjectMapper()
        .enable(JsonParser.Feature.AUTO_CLOSE_SOURCE)
        .readValue(reader, Map.class);
    } catch (Exception e) {
      LOG.warn("Reading remote conf failed: " + e);
      return Collections.emptyMap();
    } finally {
      // reader is still null here if opening the connection or the stream failed.
      StreamUtils.close(reader);
    }
  }
}
