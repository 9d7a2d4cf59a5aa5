/*
 * Converts a recorded MongoDB 3 query into the protocol event sent onward. It copies the query id
 * as text, plus the timing, title, body, row count, collection, batch size and roundtrips. Line
 * numbers, the exception id and sampling details come from helpers of the base converter.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.io.MongoDBIOEvent;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;

@Singleton
public class MongoDB3IOQueryConverter extends AbstractIOQueryConverter {

	public MongoDB3IOQueryConverter() {
		super(MongoDB3IOQuery.class);
	}

	@Override
	public IOEvent toProtocolObject(IOQuery ioQuery, CollectorContext context) {
		// The cast throws ClassCastException if any other IOQuery type is passed in.
		MongoDB3IOQuery src = (MongoDB3IOQuery) ioQuery;

		return new MongoDBIOEvent(
				src.queryId.toString(),
				src.timestamp,
				src.duration,
				src.title,
				src.body,
				getLineNumbers(ioQuery, context),
				src.numRowsProcessed,
				src.collection,
				src.batchSize,
				src.roundtrips,
				findExceptionIdString(src.exception, context),
				getSamplingInfo(ioQuery)
		);
	}

}
