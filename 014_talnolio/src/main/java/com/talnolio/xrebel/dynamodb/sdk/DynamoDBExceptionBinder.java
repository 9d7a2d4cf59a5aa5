package com.talnolio.xrebel.dynamodb.sdk;

import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.sdk.io.DynamoDBIOQuery;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.protocol.Pair;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for collecting pairs of DynamoDB requests and their related exceptions.
 * Requests are matched with exceptions by their request id header.
 */
public class DynamoDBExceptionBinder {
  /**
   * DynamoDB queries keyed by request id.
   */
  private static HashMap<String, WeakReference<DynamoDBIOQuery>> dynamoDBQueryMap = new HashMap<String, WeakReference<DynamoDBIOQuery>>();

  /**
   * Queries whose request id was already present in the query map when they were created with an exception.
   * Nothing else holds them until handleMockRequests reports them, so they are held strongly.
   */
  private static HashMap<String, DynamoDBIOQuery> unregisteredQueryMap = new HashMap<String, DynamoDBIOQuery>();

  /**
   * The dummy queries that createQueryMapEntry puts in the query map, held here until their entry is invalidated, as
   * nothing else holds them.
   */
  private static HashMap<String, DynamoDBIOQuery> dummyQueryMap = new HashMap<String, DynamoDBIOQuery>();

  /**
   * Queries are held weakly so the map does not keep them alive once the IO manager drops them;
   * cleared references are skipped by readers.
   */
  static synchronized void addToDynamoDBQueryMap(String key, DynamoDBIOQuery query) {
    dynamoDBQueryMap.put(key, new WeakReference<DynamoDBIOQuery>(query));
  }

  /**
   * Reports the queries whose request ids are recorded as unregistered.
   */
  public static synchronized void handleMockRequests() {
    DynamoDBHandler dynamoDBHandler = XRebelInjector.getInstance(DynamoDBHandler.class);
    for (WeakReference<DynamoDBIOQuery> ref : dynamoDBQueryMap.values()) {
      DynamoDBIOQuery query = ref.get();
      if (query != null && unregisteredQueryMap.containsKey(query.getRequestId())) {
        DynamoDBIOQuery unregistered = unregisteredQueryMap.remove(query.getRequestId());
        if (unregistered != null) {
          dynamoDBHandler.handle(unregistered);
        }
      }
    }
  }

  /**
   * Binds the exception to the existing dynamoDBQueryMap entry, removing it from the map.
   */
  public static synchronized void bindExceptionToQuery(String uuid, Exception exception) {
    WeakReference<DynamoDBIOQuery> queryRef = dynamoDBQueryMap.get(uuid);
    if (queryRef != null) {
      DynamoDBIOQuery foundQuery = queryRef.get();
      if (foundQuery != null) {
        foundQuery.exception = exception;
        // The entry is removed after binding, so a later exception with the same id does not
        // overwrite this one.
        dynamoDBQueryMap.remove(uuid);
      }
    }
  }

  /**
   * Creates a dummy map entry for the request.
   */
  public static synchronized void createQueryMapEntry(String method, URI uri, String path,
                                         Map<String, String> headers, String requestBody, Throwable caught) {
    DynamoDBHandler dynamoDBHandler = XRebelInjector.getInstance(DynamoDBHandler.class);
    String uuid = getRequestId(headers);

    Exception exception = null;
    // Throwables that are not Exceptions, such as Errors, leave the exception unset.
    if (caught instanceof Exception) exception = (Exception) caught;
    String url = buildUrl(uri, path);

    // Zero start time and duration, since no timing is available for a request that failed before
    // a response.
    HttpIOQuery httpQuery = new HttpIOQuery(null, 0, 0, method, url, url, null, null);
    httpQuery.httpQueryInfo.requestHeaders = convertSingleValueMapToArray(headers);
    httpQuery.httpQueryInfo.requestBody = requestBody;
    DynamoDBIOQuery dynamoDBIOQuery = new DynamoDBIOQuery(0, 0, httpQuery, dynamoDBHandler.getIOManager().stackProvider().getStackSnapshot(), uuid, exception);

    // The first query for an id is kept; a later one with an exception is recorded separately
    // unless its message mentions "No defined key schema". A null message still counts.
    if (!dynamoDBQueryMap.containsKey(uuid)) {
      dynamoDBQueryMap.put(uuid, new WeakReference<DynamoDBIOQuery>(dynamoDBIOQuery));
      dummyQueryMap.put(uuid, dynamoDBIOQuery);
    } else if (exception != null && (exception.getMessage() == null || !exception.getMessage().contains("No defined key schema"))) {
      unregisteredQueryMap.put(uuid, dynamoDBIOQuery);
    }
  }

  private static String buildUrl(URI uri, String path) {
    // fall back to a default base when no URI is given
    String baseUrl = (uri != null) ? uri.toString() : "https://dynamodb";

    StringBuilder builder = new StringBuilder(baseUrl);

    if(!baseUrl.endsWith("/")) {
      builder.append("/");
    }

    if(path.startsWith("/")) {
      builder.append(path.substring(1));
    } else {
      builder.append(path);
    }

    return builder.toString();
  }

  private static Pair[] convertSingleValueMapToArray(Map<String, String> map) {
    if (map == null) {
      return new Pair[0];
    }

    List<Pair> result = new ArrayList<Pair>();
    for (Map.Entry<String, String> entry : map.entrySet()) {
      result.add(new Pair(entry.getKey(), entry.getValue()));
    }

    return result.toArray(new Pair[result.size()]);
  }


  public static synchronized void invalidateMapEntry(String uuid) {
    dynamoDBQueryMap.remove(uuid);
    dummyQueryMap.remove(uuid);
    unregisteredQueryMap.remove(uuid);
  }

  /**
   * The SDK invocation id header serves as the request id matching queries to exceptions; it may
   * be null when the header is absent.
   */
  private static String getRequestId(Map<String, String> headers) {
    return headers.get(DynamoDBHeader.RequestHeader.getValue());
  }

}
