/*
 * Links DynamoDB queries to the exceptions and request ids seen for them across separate calls.
 * The query builder registers each built query under its invocation id, and bindExceptionToQuery
 * later attaches an exception to that query and drops the entry. createQueryMapEntry builds a
 * placeholder query from raw headers and body. If no query exists yet for that id, the placeholder
 * is stored. Otherwise, when it carries an exception, it waits in the unregistered map until
 * handleMockRequests passes the registered query to the handler. Every map access runs under the
 * class lock, and the main map holds queries weakly.
 */
package com.talnolio.xrebel.sdk.io.dynamodb;

import com.talnolio.xrebel.sdk.io.DynamoDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class DynamoDBExceptionBinder {

	/**
	 * Invocation id to weakly held query; a later put for the same id replaces the earlier entry.
	 */
	private static HashMap<String, WeakReference<DynamoDBIOQuery>> dynamoDBQueryMap = new HashMap<String, WeakReference<DynamoDBIOQuery>>();
	/**
	 * Request ids whose query should be sent to the handler by the next handleMockRequests call;
	 * only the keys are consulted.
	 */
	private static HashMap<String, WeakReference<DynamoDBIOQuery>> unregisteredQueryMap = new HashMap<String, WeakReference<DynamoDBIOQuery>>();
	/**
	 * The placeholder queries that createQueryMapEntry puts in the main map, held here until their
	 * entry is invalidated, as nothing else holds them.
	 */
	private static HashMap<String, DynamoDBIOQuery> placeholderQueryMap = new HashMap<String, DynamoDBIOQuery>();

	static synchronized void addToDynamoDBQueryMap(String id, DynamoDBIOQuery query){
		dynamoDBQueryMap.put(id, new WeakReference<DynamoDBIOQuery>(query));
	}

    /**
     * The query sent to the handler is the one from the main map, not the one held in the
     * unregistered map, and its pending id is cleared so it is sent once.
     */
    public static synchronized void handleMockRequests(){
		DynamoDBHandler handler = DynamoDBHandler.getInstance();

		for (WeakReference<DynamoDBIOQuery> repository : dynamoDBQueryMap.values()) {
			DynamoDBIOQuery query = repository.get();

			if (query != null) {
				if(unregisteredQueryMap.containsKey(query.getRequestId())) {
					handler.handle(query);
					unregisteredQueryMap.remove(query.getRequestId());
				}
			}
		}
	}

	/**
	 * The exception is set only while the query is still reachable; the entry is then removed, so
	 * a later exception for the same id finds nothing.
	 */
	public static synchronized void bindExceptionToQuery(String invocationId, Exception exception){
		WeakReference<DynamoDBIOQuery> dbReference = dynamoDBQueryMap.get(invocationId);

		if(dbReference != null) {
			DynamoDBIOQuery query = dbReference.get();

			if(query != null) {
				query.exception = exception;
				dynamoDBQueryMap.remove(invocationId);
			}
		}
	}

	public static synchronized void createQueryMapEntry(Map<String, String> requestHeaders,
										   String httpMethod,
										   String requestBody,
										   Throwable exception) {
		DynamoDBHandler handler = DynamoDBHandler.getInstance();
		// Query text is the operation from the target header, a space, then the body, trimmed; for
		// example operation "PutItem" with an empty body gives "PutItem".
		String query = createRawQuery(requestHeaders, requestBody);
		String body = DynamoDBIOQueryBuilder.formatOriginalRequest(httpMethod);
		String requestId = getRequestId(requestHeaders);
		Exception exc = null;

		// A Throwable that is not an Exception, such as an Error, is recorded as no exception.
		if(exception instanceof Exception){
			exc = (Exception) exception;
		}

		// Zero start time and duration, with a row count of 1.
		DynamoDBIOQuery ioQuery = new DynamoDBIOQuery(IOQueryData.QueryType.dynamodb,
				0L,
				0L,
				query,
				body,
				handler.getIOManager().stackProvider().getStackTrace(),
				"dynamodb",
				1,
				exc,
				requestId);

		// The strong reference in placeholderQueryMap keeps the weakly held placeholder alive
		// until invalidateMapEntry.
		if(!dynamoDBQueryMap.containsKey(requestId)) {
			dynamoDBQueryMap.put(requestId, new WeakReference<DynamoDBIOQuery>(ioQuery));
			placeholderQueryMap.put(requestId, ioQuery);
		} else if(exc != null && (exc.getMessage() == null || !exc.getMessage().contains("No defined key schema"))){
			// Reached only when an entry already exists and the exception message is null or lacks
			// the key-schema text.
			unregisteredQueryMap.put(requestId, new WeakReference<DynamoDBIOQuery>(ioQuery));
		}
	}

	public static synchronized void invalidateMapEntry(String requestId) {
		dynamoDBQueryMap.remove(requestId);
		placeholderQueryMap.remove(requestId);
	}

	private static String getRequestId(Map<String, String> requestHeaders) {
		return requestHeaders.get(DynamoDBHeader.RequestHeader.getValue());
	}

	private static String createRawQuery(Map requestHeaders, String requestMethod) {
		String operation = createOperation(requestHeaders);
		String body = requestMethod;
		StringBuilder query = new StringBuilder();

		query.append(operation);
		query.append(' ');
		query.append(body);

		return query.toString().trim();
	}

	private static String createOperation(Map requestHeaders) {
		// A missing or non-string X-Amz-Target header gives an empty operation.
		Object header = requestHeaders.get(DynamoDBHeader.ResponseHeader.getValue());
		String operation = "";

		if (header instanceof String) {
			operation = DynamoDBIOQueryBuilder.getOperationFromHeader((String) header);
		}

		return operation;
	}
}
