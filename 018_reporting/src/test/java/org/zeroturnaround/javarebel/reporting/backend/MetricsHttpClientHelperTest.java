package org.zeroturnaround.javarebel.reporting.backend;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MetricsHttpClientHelperTest {

  private HttpServer server;
  private final CountDownLatch release = new CountDownLatch(1);

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port; url() reads it back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A cached pool lets the slow handler block without stalling other exchanges.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/stats", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws java.io.IOException {
        // Echoes the request's User-Agent, so the test sees exactly what the client sent.
        byte[] body = exchange.getRequestHeaders().getFirst("User-Agent").getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      }
    });
    server.createContext("/slow", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws java.io.IOException {
        try {
          // Holds the response until stopServer releases it or five seconds pass, far longer than
          // the 300 ms given below.
          release.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        exchange.close();
      }
    });
    server.start();
  }

  @After
  public void stopServer() {
    // Released before stop so a blocked slow handler ends at once instead of waiting out its five
    // seconds.
    release.countDown();
    server.stop(0);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  @Test
  public void pooledClientSendsRequest() throws Exception {
    CloseableHttpClient client = MetricsHttpClientHelper.defaultClient(5000).build();
    try {
      String body = client.execute(new HttpGet(url("/stats")), response -> {
        assertEquals(200, response.getCode());
        return EntityUtils.toString(response.getEntity());
      });
      // The whole header must match, with nothing appended.
      assertEquals("Apache-HttpClient", body);
    } finally {
      client.close();
    }
  }

  @Test(expected = SocketTimeoutException.class)
  public void slowServerTimesOut() throws Exception {
    // The slow handler never answers in time, so the call ends in SocketTimeoutException.
    CloseableHttpClient client = MetricsHttpClientHelper.defaultClient(300).build();
    try {
      client.execute(new HttpGet(url("/slow")), response -> response.getCode());
    } finally {
      client.close();
    }
  }
}
