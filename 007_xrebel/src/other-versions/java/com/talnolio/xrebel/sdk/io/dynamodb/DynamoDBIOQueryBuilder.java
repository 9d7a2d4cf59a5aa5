/*
 * Turns a captured DynamoDB HTTP exchange into a DynamoDBIOQuery. The target header gives the
 * operation, the JSON request body gives table and index names for a short query string, and the
 * JSON response body gives a processed-row count; timing comes from the request's time
 * measurement. Each built query is also handed to DynamoDBExceptionBinder, keyed by the encoded
 * request header.
 */
package com.talnolio.xrebel.sdk.io.dynamodb;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.DynamoDBIOQuery;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

@Singleton
public class DynamoDBIOQueryBuilder {
  private static Logger log = LoggerFactory.getLogger("DynamoDB");
  private static final Charset UTF8 = Charset.forName("UTF-8");
  /**
   * One ObjectMapper shared by all calls; bodies are parsed into plain Maps rather than typed
   * classes.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  @SuppressWarnings({ "rawtypes" })
  public IOQuery build(final XrIoHttpRequest request, final StackTraceBuilder stackBuilder) {
    // Get the intended action and the table.
    String targetHeader = request.__xr__requestHeader(DynamoDBHeader.ResponseHeader.getValue());
    if (targetHeader == null) {
      return null;
    }

    String operation = getOperationFromHeader(targetHeader);

    // Bodies are decoded as UTF-8. JSON that fails to parse is logged at info and replaced by an
    // empty map, so a query is still built, carrying only the operation name and zero rows.
    String requestBody = new String(request.__xr__requestBody(), UTF8);
    Map requestMap;
    try {
      requestMap = mapper.readValue(requestBody, Map.class);
    } catch (Exception e) {
      log.info("Failed to read body", e);
      requestMap = Collections.emptyMap();
    }
    String rawQuery = buildRawQuery(requestMap, operation);

    // Check response size -> processed rows.
    String responseBody = new String(request.__xr__responseBody(), UTF8);
    Map responseMap;
    try {
      responseMap = mapper.readValue(responseBody, Map.class);
    } catch (Exception e) {
      log.info("Failed to read body", e);
      responseMap = Collections.emptyMap();
    }
    int processedRows = countProcessedRows(responseMap, operation);

    final TimeMeasurement timeMeasurement = request.__xr__getTime();
    final String encodedRequestHeader = request.__xr__requestHeader(DynamoDBHeader.RequestHeader.getValue());

    // Start time is in milliseconds and duration in nanoseconds. The formatted operation/table
    // string becomes the raw query, the full request body becomes the processed query, and the
    // driver name is "dynamodb".
    final DynamoDBIOQuery query = new DynamoDBIOQuery(IOQueryData.QueryType.dynamodb, timeMeasurement.startTimeInMillis,
        timeMeasurement.durationInNanos, formatOriginalRequest(rawQuery),
        requestBody, stackBuilder,
        "dynamodb", processedRows, encodedRequestHeader);

    DynamoDBExceptionBinder.addToDynamoDBQueryMap(encodedRequestHeader, query);
    return query;
  }

  static String getOperationFromHeader(String targetHeader) {
    // Splits at the first dot only, so "DynamoDB_1.Query" yields "Query" and any later dots stay
    // part of the operation.
    return targetHeader.split("\\.", 2)[1];
  }

  @SuppressWarnings("rawtypes")
  private String buildRawQuery(Map requestMap, String operation) {
    final StringBuilder sb = new StringBuilder(operation);
    Object o = requestMap.get("TableName");
    if (o != null) {
      sb.append(' ').append(o);
    }
    o = requestMap.get("IndexName");
    if (o != null) {
      sb.append('.').append(o);
    }
    return sb.toString();
  }

  @SuppressWarnings("rawtypes")
  private int countProcessedRows(Map responseMap, String operation) {
    int rowCount = 0;
    Object o = responseMap.get("Count");
    if (o != null) {
      try {
        return Integer.parseInt(o.toString());
      } catch (NumberFormatException nfe) {/*keep rowCount=0*/}
    }
    else if ("GetItem".equalsIgnoreCase(operation)) {
      if (responseMap.containsKey("Item")) {
        return 1;
      }
    }
    return rowCount;
  }

  /**
   * Drops every ",}" and then every double quote, e.g. {"a":1,} becomes {a:1}.
   */
  static String formatOriginalRequest(String requestBody) {
    String formatted = requestBody.replace(",}", "}");
    formatted = formatted.replace("\"", "");
    return formatted;
  }
}
