/*
 * HTTP handler that turns captured DynamoDB exchanges into IO queries for the IO manager. accepts
 * picks requests whose X-Amz-Target header starts with "DynamoDB_". handle builds the query with
 * the current stack trace and adds it only if non-null. Each construction stores itself in
 * INSTANCE, so getInstance returns null before injection. The binder uses the package-private
 * overload to add prebuilt queries.
 */
package com.talnolio.xrebel.sdk.io.dynamodb;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4Handler;

@Singleton
public class DynamoDBHandler implements HttpCore4Handler {
	private final DynamoDBIOQueryBuilder queryBuilder;
	private final IOManager ioManager;

	private static DynamoDBHandler INSTANCE;

	@Inject
	public DynamoDBHandler(DynamoDBIOQueryBuilder queryBuilder, IOManager ioManager) {
		this.queryBuilder = queryBuilder;
		this.ioManager = ioManager;
		INSTANCE = this;
	}

	public static DynamoDBHandler getInstance(){
		return INSTANCE;
	}

	IOManager getIOManager(){
		return ioManager;
	}

	@Override
	public void handle(XrIoHttpRequest request) {
		IOQuery query = queryBuilder.build(request, ioManager.stackProvider().getStackTrace());

		if (query != null)
			ioManager.add(query);
	}

	void handle(IOQuery query) {
		if (query != null) {
			ioManager.add(query);
		}
	}

	@Override
	public boolean accepts(XrIoHttpRequest request) {
		String responseHeader = request.__xr__requestHeader(DynamoDBHeader.ResponseHeader.getValue());

		return (responseHeader != null && responseHeader.startsWith("DynamoDB_"));
	}
}
