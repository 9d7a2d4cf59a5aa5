package com.talnolio.xrebel.testapp;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.util.EntityUtils;

/**
 * Application code calling a server with HttpAsyncClient 4.1; the test loads it in the application's class loader.
 */
public class HttpAsyncClientCode {

  public static String get(String url) throws Exception {
    CloseableHttpAsyncClient client = HttpAsyncClients.createDefault();
    client.start();
    try {
      HttpResponse response = client.execute(new HttpGet(url), null).get();
      return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
    } finally {
      client.close();
    }
  }
}
