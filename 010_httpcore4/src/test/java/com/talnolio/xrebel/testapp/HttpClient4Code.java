package com.talnolio.xrebel.testapp;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Application code calling a server with HttpClient 4.5; the test loads it in the application's class loader.
 */
public class HttpClient4Code {

  public static String get(String url) throws IOException {
    CloseableHttpClient client = HttpClients.createDefault();
    try {
      HttpResponse response = client.execute(new HttpGet(url));
      return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
    } finally {
      client.close();
    }
  }
}
