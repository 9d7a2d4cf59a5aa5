package com.talnolio.xrebel.testapp;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Application code calling a server with HttpClient 4.5; the test loads it in the application's class loader.
 */
public class HttpClient4Code {

  public static String get(String url) throws IOException {
    return call(new HttpGet(url));
  }

  /**
   * What a DynamoDB client sends: the operation as the target header, the client's invocation id, the JSON request.
   */
  public static String dynamoDbGetItem(String url) throws IOException {
    // The header values and the JSON body are fixed, so a recorded request can be compared against
    // these exact strings.
    HttpPost post = new HttpPost(url);
    post.setHeader("X-Amz-Target", "DynamoDB_20120810.GetItem");
    post.setHeader("amz-sdk-invocation-id", "invocation-7");
    post.setEntity(new StringEntity("{\"TableName\":\"orders\",\"Key\":{\"id\":{\"N\":\"7\"}}}", "UTF-8"));
    return call(post);
  }

  /**
   * A new client is made for each call and closed in the finally block, even when execute or
   * reading the body throws. The result is the status code, a space and the body, e.g. "200 ok".
   */
  private static String call(HttpUriRequest request) throws IOException {
    CloseableHttpClient client = HttpClients.createDefault();
    try {
      HttpResponse response = client.execute(request);
      // The body is read here, inside the try, because closing the client in the finally block
      // releases the connection.
      return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
    } finally {
      client.close();
    }
  }
}
