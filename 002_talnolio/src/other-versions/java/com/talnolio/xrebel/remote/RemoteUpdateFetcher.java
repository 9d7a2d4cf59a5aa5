/*
 * Background task that produces the recorded request data for one remote event id. If the remote
 * event service in this process holds a context for the id, that context is removed and converted
 * directly. Otherwise the data is requested over HTTP from the called server and parsed from JSON.
 * call delegates to fetch, so the future kept in the RemoteEvent yields the data or the exception.
 */
package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonParser;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.DeserializationFeature;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.org.apache.http.HttpResponse;
import com.talnolio.xrebel.bundled.org.apache.http.client.HttpClient;
import com.talnolio.xrebel.bundled.org.apache.http.client.methods.HttpGet;
import com.talnolio.xrebel.bundled.org.apache.http.client.utils.URIBuilder;
import com.talnolio.xrebel.bundled.org.apache.http.impl.client.HttpClientBuilder;
import com.talnolio.xrebel.bundled.org.apache.http.util.EntityUtils;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.protocol.internal.InternalRequestDataWire;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

public class RemoteUpdateFetcher implements Callable {

  private static final Logger logger = LoggerFactory.getLogger("Remote");

  /**
   * Unknown JSON properties are ignored, so extra fields in a server reply do not fail parsing.
   */
  private static ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).a(new JsonParser.Feature[]{JsonParser.Feature.AUTO_CLOSE_SOURCE});

  private final HttpIOQuery query;
  private final String eventId;
  private final RemoteEventInterceptor interceptor;

  /**
   * One HTTP client is shared by every fetcher, with at most 10 connections per route.
   */
  private static HttpClient httpClient = createHttpClient();

  public RemoteUpdateFetcher(HttpIOQuery query, String eventId, RemoteEventInterceptor interceptor) {
    this.query = query;
    this.eventId = eventId;
    this.interceptor = interceptor;
  }

  public InternalRequestDataWire fetch() throws Exception {
    // removeContext takes the entry out, so a local context is handed out once and a later fetch
    // for the same id goes over HTTP.
    RequestContext context = interceptor.remoteEventService.removeContext(eventId);
    if (context != null) {
      logger.debug("Got local remote updates for {} {}", eventId, query.httpQueryInfo.urlNoParams);
      return interceptor.converter.toProtocolObject(context, context);
    } else {
      logger.debug("Getting remote updates for {} {}", eventId, query.httpQueryInfo.urlNoParams);

      // The request goes to a fixed path under the query URL without parameters. The port is
      // overridden by defaultPort when it is positive, and the event id is passed as a query
      // parameter.
      URIBuilder builder = new URIBuilder(query.httpQueryInfo.urlNoParams + "/a65f4bf22bdd793dca6963ffe7fa0c62/internalUpdates");
      if (query.httpQueryInfo.defaultPort > 0) {
        builder.setPort(query.httpQueryInfo.defaultPort);
      }
      builder.addParameter("eventId", eventId);
      HttpGet get = new HttpGet(builder.build());
      HttpResponse getResponse = httpClient.execute(get);
      // Any status other than 200 is treated as failure, and the body is discarded.
      if (getResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
        EntityUtils.consume(getResponse.getEntity());
        throw new IOException("Remote server responded for " + eventId + " with: " + getResponse.getStatusLine());
      } else {
        InputStream content = getResponse.getEntity().getContent();
        InternalRequestDataWire data;
        try {
          // Parse errors are wrapped in an IOException naming the event id, and the stream is
          // closed in either case.
          data = mapper.readValue(content, InternalRequestDataWire.class);
          logger.debug("Got remote update for {} {}", eventId, data);
        } catch (Exception e) {
          throw new IOException("Failed to get updates for: " + eventId + ": " + e, e);
        } finally {
          content.close();
        }
        return data;
      }
    }
  }

  private static HttpClient createHttpClient() {
    HttpClientBuilder builder = HttpClientBuilder.create();
    return builder.setMaxConnPerRoute(10).build();
  }

  @Override
  public Object call() throws Exception {
    return fetch();
  }
}
