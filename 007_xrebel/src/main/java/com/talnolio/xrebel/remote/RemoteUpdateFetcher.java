/*
 * Background task that produces the remote request data for one outgoing call, identified by the
 * event id the remote server returned. It first asks the interceptor's event service for a context
 * registered under that id in this JVM and converts it directly. Otherwise it sends an HTTP GET to
 * the remote server's internal updates path and reads the JSON body into InternalRequestDataWire.
 * The JSON mapper and the HTTP client are static and shared by all fetchers.
 */
package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonParser;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.DeserializationFeature;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.org.apache.http.HttpResponse;
import com.talnolio.xrebel.bundled.org.apache.http.client.HttpClient;
import com.talnolio.xrebel.bundled.org.apache.http.client.methods.HttpGet;
import com.talnolio.xrebel.bundled.org.apache.http.client.utils.URIBuilder;
import com.talnolio.xrebel.bundled.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.talnolio.xrebel.bundled.org.apache.http.conn.ssl.SSLContextBuilder;
import com.talnolio.xrebel.bundled.org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import com.talnolio.xrebel.bundled.org.apache.http.impl.client.HttpClientBuilder;
import com.talnolio.xrebel.bundled.org.apache.http.util.EntityUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.XRebelFatalException;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.protocol.internal.InternalRequestDataWire;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;

/**
 * Fetches the updated state of remote event.
 */
public class RemoteUpdateFetcher implements Callable {

  private static final Logger log = LoggerFactory.getLogger("Remote");

  /**
   * Unknown JSON properties are ignored, and AUTO_CLOSE_SOURCE lets the parser close the stream
   * when it is done.
   */
  private static ObjectMapper mapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .enable(new JsonParser.Feature[]{JsonParser.Feature.AUTO_CLOSE_SOURCE});

  private final HttpIOQuery query;
  private final String eventId;
  private final RemoteCallInterceptor interceptor;
  
  /**
   * Built once when the class is initialized, with at most 10 connections per route, so an SSL
   * setup failure surfaces at the first use of the class.
   */
  private static HttpClient httpClient = createHttpClient();

  public RemoteUpdateFetcher(HttpIOQuery query, String eventId, RemoteCallInterceptor interceptor) {
    this.query = query;
    this.eventId = eventId;
    this.interceptor = interceptor;
  }

  public InternalRequestDataWire fetchUpdates() throws Exception {
    InternalRequestDataWire data;
    RequestContext internalRequest = interceptor.eventService.takeContext(eventId);
    // When the remote call landed in this same JVM, its context was registered under the event id,
    // so it is taken and converted without a network round trip.
    if(internalRequest != null) {  // Try local shortcut.
      log.debug("Got local remote updates for {} {}", eventId, query.httpQueryInfo.urlNoParams);
      data = interceptor.requestConverter.toProtocolObject(internalRequest);
      return data;
    }

    log.debug("Getting remote updates for {} {}", eventId, query.httpQueryInfo.urlNoParams);
    URIBuilder builder =
        new URIBuilder(query.httpQueryInfo.urlNoParams
            + "/a65f4bf22bdd793dca6963ffe7fa0c62/internalUpdates");

    // A positive defaultPort is set on the URI explicitly; otherwise the port stays as the base
    // URL gives it.
    if(query.httpQueryInfo.defaultPort > 0) {
      builder.setPort(query.httpQueryInfo.defaultPort);
    }
    builder.addParameter("eventId", eventId);

    HttpGet get = new HttpGet(builder.build());
    HttpResponse response = httpClient.execute(get);
    if(response.getStatusLine().getStatusCode() != 200) {
      // The body is consumed before throwing so that the pooled connection is released.
      EntityUtils.consumeQuietly(response.getEntity());
      throw new IOException("Remote server responded for " + eventId + " with: " + response.getStatusLine());
    }

    InputStream is = response.getEntity().getContent();
    try {
      data = mapper.readValue(is, InternalRequestDataWire.class);
      log.debug("Got remote update for {} {}", eventId, data);
    } catch (Exception e) {
      // Parse errors are rethrown as an IOException that names the event id, and the finally block
      // closes the stream on both paths.
      throw new IOException("Failed to get updates for: " + eventId + ": "+e, e);
    } finally {
      is.close();
    }
    return data;
  }

  private static HttpClient createHttpClient() {
    HttpClientBuilder clientBuilder = HttpClientBuilder.create();
    configureTrustingSsl(clientBuilder);
    return clientBuilder.setMaxConnPerRoute(10).build();
  }

  /**
   * Builds an SSLContext with no extra trust material and installs it as the client's socket
   * factory; a GeneralSecurityException becomes a fatal error.
   */
  private static void configureTrustingSsl(HttpClientBuilder builder) {
    try {
      SSLContext sslContext = new SSLContextBuilder()
          .build();
      SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext);
      builder.setSSLSocketFactory(sslSocketFactory);
    } catch (GeneralSecurityException e) {
      throw new XRebelFatalException("Failed to create SSL client", e);
    }
  }

  @Override
  public Object call() throws Exception {
    return fetchUpdates();
  }
}
