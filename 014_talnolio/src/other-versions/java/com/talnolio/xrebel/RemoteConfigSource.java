/*
 * Fetches a JSON object over HTTP into a string map inside a FutureTask, which runs its body at
 * most once, whether load starts it on a new thread or loadSync runs it on the caller's thread.
 * getConfig waits on the task for up to timeoutMillis, and getConfigIfLoaded returns the result
 * only once the task is done. isLoaded also needs the volatile flag, which fetchConfig sets after
 * a successful parse, and any failure yields an empty map.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonParser;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.org.apache.http.HttpResponse;
import com.talnolio.xrebel.bundled.org.apache.http.client.HttpClient;
import com.talnolio.xrebel.bundled.org.apache.http.client.config.RequestConfig;
import com.talnolio.xrebel.bundled.org.apache.http.client.methods.HttpGet;
import com.talnolio.xrebel.bundled.org.apache.http.impl.client.HttpClientBuilder;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * This config source reads the configuration as JSON from a remote URL.
 */
public final class RemoteConfigSource implements ConfigSource {

  private static final Logger LOG = LoggerFactory.getLogger("Remote Configuration");
  private final int timeoutMillis;
  private final FutureTask<Map<String, String>> task;
  private volatile boolean loaded = false;

  RemoteConfigSource(final URL url, int timeoutMillis) {
    this.timeoutMillis = timeoutMillis;

    this.task = new FutureTask<>(new Callable<Map<String, String>>() {
      public Map<String,String> readHostedConfig() throws Exception {
        String threadName = Thread.currentThread().getName();
        // The xrebel prefix is the one the class-initializer patch tests for; under loadSync, the
        // caller's own thread is renamed and keeps the new name.
        if (!threadName.startsWith("xrebel")) {
          Thread.currentThread().setName("xrebel-" + threadName);
        }

        Map<String, String> conf = fetchConfig(url);
        LOG.debug("Read hosted conf: {}", conf);
        return conf;
      }

      @Override
      public Map<String, String> call() throws Exception {
        return readHostedConfig();
      }
    });
  }

  @Override
  public void load() {
    // Each call starts a new thread, but a FutureTask that has already run, or is running, returns
    // from run at once.
    new Thread(task).start();
  }

  protected boolean loadSync() {
    task.run();
    try {
      // Returns true even when fetchConfig caught an error and produced an empty map; only an
      // exception that escapes the task gives false.
      task.get();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public Map<String, String> getConfig() {
    Map<String, String> result = Collections.emptyMap();
    try {
      // If the task was never started, this waits the full timeout (for example 2000 ms) and then
      // returns the empty map.
      result = task.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (Exception ex) {
      LOG.warn("Reading hosted conf failed: " + ex);
    }
    return result;
  }

  @Override
  public Map<String, String> getConfigIfLoaded() {
    if (task.isDone()) {
      return getConfig();
    }
    return Collections.emptyMap();
  }

  private Map<String, String> fetchConfig(URL confUrl) {
    // Only the connect timeout is taken from timeoutMillis.
    RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(timeoutMillis).build();
    HttpClient httpClient = HttpClientBuilder.create().build();

    Map<String, String> result = Collections.emptyMap();
    try {
      LOG.debug("Reading hosted conf");
      HttpGet get = new HttpGet(confUrl.toString());
      get.setConfig(requestConfig);
      HttpResponse response = httpClient.execute(get);
      ObjectMapper mapper = new ObjectMapper();
      // Keeps the mapper from closing the response content stream after it reads.
      mapper.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
      result = mapper.readValue(response.getEntity().getContent(), Map.class);
      loaded = true;
    } catch (final Exception e) {
      LOG.warn("Reading remote conf failed: " + e);
    }
    return result;
  }

  @Override
  public boolean isLoaded() {
    return loaded && task.isDone();
  }
}
