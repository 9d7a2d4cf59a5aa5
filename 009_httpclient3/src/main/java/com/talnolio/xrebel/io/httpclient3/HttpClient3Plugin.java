/*
 * Records Commons HttpClient 3.x calls by pairing each HttpMethod with an HttpClient3Request.
 * beforeExecute builds the request, notifies the listener and stores it in a weak, synchronized
 * map keyed by the method. The stream hooks look the request up there to wrap the method's
 * streams. afterExecute fills in a missing status and hands the request to HttpCollector.
 * executionError sets a status of 0 with a reason, runs afterExecute, finishes the request and
 * attaches the exception. The map entry lives until the request's __xr__done calls requestDone.
 * The execution and stream hooks catch and log their own exceptions rather than throwing them into
 * the instrumented call.
 */
package com.talnolio.xrebel.io.httpclient3;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.sdk.DependentModule;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;
import com.talnolio.xrebel.sdk.io.http.InputStreamWrapper;
import com.talnolio.xrebel.sdk.io.http.OutputStreamWrapper;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallListener;
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3CoreModule;
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3PluginApi;
import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpMethod;

/**
 * Plugin that instruments Commons HttpClient 3.x
 */
public class HttpClient3Plugin implements DependentModule<HttpClient3CoreModule>, HttpClient3PluginApi {
  private static final Logger log = LoggerFactory.getLogger("HttpClient3");

  // reference HttpMethod -> HttpClient3Request
  private final Map<HttpMethod, HttpClient3Request> reqMap = Collections.synchronizedMap(new WeakHashMap<HttpMethod, HttpClient3Request>());

  private WebServiceCallListener callListener;

  @Override
  public void initialize(HttpClient3CoreModule coreModule) {
    // Until this runs callListener is null, which beforeExecute checks for.
    this.callListener = coreModule.callListener;
  }

  public void beforeExecute(Object method, Object connection) {
    try {
      HttpMethod method2 = (HttpMethod) method;
      HttpConnection connection2 = (HttpConnection) connection;
      UUID uuid = UUIDProvider.generate();
      // The constructor can throw if no URL can be built; the exception is logged and nothing is
      // stored, so later lookups for this method miss.
      HttpClient3Request httpReq = new HttpClient3Request(this, method2, connection2, uuid);

      if (callListener != null) {
        callListener.beforeCall(httpReq, uuid);
      }

      // Stored only after the listener returns, so a throwing listener also leaves the method
      // unmapped.
      reqMap.put(method2, httpReq);
    } catch (Exception e) {
      log.error("Error running 'beforeExecute'", e);
    }
  }

  public void afterExecute(Object method) {
    try {
      HttpMethod method2 = (HttpMethod) method;
      // A method that never went through beforeExecute is only warned about and otherwise ignored.
      if (!reqMap.containsKey(method2)) {
        log.warn("Could not run afterExecute for {}", method2);
        return;
      }

      HttpClient3Request httpReq = reqMap.get(method2);

      // if there was some error then status might not have been set -- set it here
      if (httpReq.__xr__responseMessage() == null) {
        httpReq.__xr__setResponseStatus(method2.getStatusCode(), method2.getStatusText());
      }

      // The entry is not removed here; that happens only when __xr__done runs.
      HttpCollector.getInstance().addRequest(httpReq);
      HttpCollector.getInstance().addSubRequest(httpReq.__xr__getIoQuery(), httpReq);
    } catch (Exception e) {
      log.error("Error running 'afterExecute'", e);
    }
  }

  public void executionError(Object method, Exception e) {
    try {
      e.getStackTrace(); // log?
      HttpMethod method2 = (HttpMethod) method;
      // With no entry httpReq is null and the next use throws, which is caught and logged below.
      HttpClient3Request httpReq = reqMap.get(method2);
      String statusText = "Connection error";
      if (e instanceof SocketTimeoutException) {
        statusText = "Timeout";
      } else if (e instanceof UnknownHostException) {
        statusText = "Unknown host";
      }
      httpReq.__xr__setResponseStatus(0, statusText);
      // Must run before __xr__done, because done removes the map entry that afterExecute needs to
      // find the request.
      afterExecute(method);
      httpReq.__xr__done();
      if (httpReq.__xr__getIoQuery() != null) {
        // Set after finishing, and only when the request has an IO query.
        httpReq.__xr__getIoQuery().exception = e;
      }
    } catch (Exception ex) {
      log.error("Error running 'executionError'", ex);
    }
  }

  public InputStream wrapInputStream(Object method, InputStream is) {
    // A null stream is passed through as null without lookup.
    if (is == null) return null;
    try {
      HttpMethod method2 = (HttpMethod) method;
      HttpClient3Request httpReq = reqMap.get(method2);
      if (httpReq == null) {
        log.error("Error wrapping input stream, request not found in reqMap. obj={}", method);
        // Falling back to the raw stream keeps the call working, just unmeasured.
        return is;
      }
      return new InputStreamWrapper(is, httpReq);
    } catch (Exception e) {
      log.error("Error wrapping input stream", e);
      return is;
    }
  }

  public OutputStream wrapOutputStream(Object method, OutputStream os) {
    if (os == null) return null;
    try {
      HttpMethod method2 = (HttpMethod) method;
      HttpClient3Request httpReq = reqMap.get(method2);
      if (httpReq == null) {
        log.error("Error wrapping output stream, request not found in reqMap. obj={}", method);
        return os;
      }
      return new OutputStreamWrapper(os, httpReq);
    } catch (Exception e) {
      log.error("Error wrapping output stream", e);
      return os;
    }
  }

  /**
   * Called from HttpClient3Request.__xr__done, ending the entry's life in reqMap.
   */
  void requestDone(HttpMethod method) {
    reqMap.remove(method);
  }
}
