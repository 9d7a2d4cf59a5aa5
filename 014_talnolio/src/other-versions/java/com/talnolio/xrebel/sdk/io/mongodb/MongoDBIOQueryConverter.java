/*
 * Converts a recorded MongoDB query into the protocol event. It copies the query id as text, plus
 * the timing, title, body, row count, collection, batch size and roundtrips. Line numbers, the
 * exception id and sampling details come from base-converter helpers.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.bundled.com.google.inject.q;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.io.MongoDBIOEvent;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;

@q
public class MongoDBIOQueryConverter extends AbstractIOQueryConverter {

	public MongoDBIOQueryConverter() {
		super(MongoDBIOQuery.class);
	}

	@Override
	public IOEvent toProtocolObject(IOQuery ioQuery, CollectorContext context) {
		// The cast throws ClassCastException for any other IOQuery type.
		MongoDBIOQuery src = (MongoDBIOQuery) ioQuery;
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
