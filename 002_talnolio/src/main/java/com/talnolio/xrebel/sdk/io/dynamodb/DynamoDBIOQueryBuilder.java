/*
 * Builds a DynamoDB IO query from one captured HTTP exchange. It reads the operation from the
 * target header and parses the request and response bodies as JSON maps, logging and falling back
 * to an empty map on failure. From these it derives a short label of operation, table and index,
 * and a row count. Each built query is registered with the exception binder under its invocation
 * id, so a later exception can be attached to it.
 */
package com.talnolio.xrebel.sdk.io.dynamodb;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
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
	private static final ObjectMapper mapper = new ObjectMapper();

	public IOQuery build(
			XrIoHttpRequest request,
			StackTraceBuilder stackTraceBuilder) {
		String amzTarget = request.__xr__requestHeader(DynamoDBHeader.ResponseHeader.getValue());
        // Without a target header, null is returned and the handler adds nothing.
        if (amzTarget == null) {
            return null;
        }

		String operation = getOperationFromHeader(amzTarget);

		//Request
		String originalRequest = new String(request.__xr__requestBody(), UTF8);
		Map<String, Object> requestJsonDocument;

		try {
			//noinspection unchecked
			requestJsonDocument = mapper.readValue(originalRequest, Map.class);
		} catch (Exception e) {
			log.info("Failed to read body", e);
			//noinspection unchecked
			requestJsonDocument = Collections.emptyMap();
		}

		// Only operation, table and index go into the label; the full request body is kept
		// separately as the original request.
		String rawQuery = buildRawQuery(requestJsonDocument, operation);

		//Response
		String response = new String(request.__xr__responseBody(), UTF8);
		Map<String, Object> responseJsonDocument;

		try {
			//noinspection unchecked
			responseJsonDocument = mapper.readValue(response, Map.class);
		} catch (Exception e) {
			log.info("Failed to read body", e);
			//noinspection unchecked
			responseJsonDocument = Collections.emptyMap();
		}

		int rowsProcessed = countProcessedRows(responseJsonDocument, operation);
        TimeMeasurement tm = request.__xr__getTime();
        String requestID = request.__xr__requestHeader(DynamoDBHeader.RequestHeader.getValue());

		// Timing comes from the request's measurement, and the label is passed through
		// formatOriginalRequest.
		DynamoDBIOQuery ioQuery = new DynamoDBIOQuery(
				IOQueryData.QueryType.dynamodb,
				tm.startTimeInMillis,
                tm.durationInNanos,
                formatOriginalRequest(rawQuery),
				originalRequest,
				stackTraceBuilder,
				"dynamodb",
				rowsProcessed,
				requestID);

		// This replaces any entry already stored for the same id in the main map, including a
		// placeholder; a placeholder stays strongly held in placeholderQueryMap.
		DynamoDBExceptionBinder.addToDynamoDBQueryMap(requestID, ioQuery);

		return ioQuery;
	}

	/**
	 * Splits at the first dot and keeps the rest, so "Prefix.GetItem" gives "GetItem"; the header
	 * must contain a dot or indexing the split result fails.
	 */
	static String getOperationFromHeader(String header) {
		return header.split("\\.", 2)[1]; //Chop off version
	}

	/**
	 * For example operation "Query", TableName "Users" and IndexName "ByEmail" give "Query
	 * Users.ByEmail"; an index without a table gives "Query.ByEmail".
	 */
	private String buildRawQuery(Map requestJsonDocument, String operation) {
		StringBuilder rawQuery = new StringBuilder(operation);

		Object tableName = requestJsonDocument.get("TableName");

		if (tableName != null) {
			rawQuery.append(' ');
			rawQuery.append(tableName);
		}

		Object indexName = requestJsonDocument.get("IndexName");

		if (indexName != null) {
			rawQuery.append('.');
			rawQuery.append(indexName);
		}

		return rawQuery.toString();
	}

	/**
	 * Count is parsed from its string form, and a non-numeric value leaves 0. Without Count, a
	 * GetItem whose response has an Item key counts as 1, and anything else gives 0.
	 */
	private int countProcessedRows(Map responseJsonDocument, String operation) {
		int rowsProcessed = 0;
		Object count = responseJsonDocument.get("Count");

		if(count != null) {
			try {
				rowsProcessed = Integer.parseInt(count.toString());
			} catch(NumberFormatException ignored) {}
		} else if("GetItem".equalsIgnoreCase(operation) && responseJsonDocument.containsKey("Item")) {
			rowsProcessed = 1; //No count for single item retrieval
		}

		return rowsProcessed;
	}

	/**
	 * Drops every double quote and turns ",}" into "}", so {"a":1,} becomes {a:1}.
	 */
	static String formatOriginalRequest (String rawOriginalRequest) {
		return rawOriginalRequest.replace(",}", "}").replace("\"", "");
	}
}
