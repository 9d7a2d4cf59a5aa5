package com.talnolio.xrebel.testapp;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;

import java.io.IOException;

/**
 * Application code calling a server with commons-httpclient 3.1; the test loads it in the application's class loader.
 */
public class HttpClient3Code {

  public static String get(String url) throws IOException {
    GetMethod get = new GetMethod(url);
    // Zero retries, and no retry of requests already sent, so a refused connection makes exactly
    // one attempt.
    get.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
    try {
      int status = new HttpClient().executeMethod(get);
      return status + " " + get.getResponseBodyAsString();
    } finally {
      // In finally so the connection is released even when executeMethod throws.
      get.releaseConnection();
    }
  }
}
