/*
 * Converts a collected MongoDB IO query into its protocol object: the constructor gives the base
 * converter the query class it handles, and createProtocolObject casts the query to
 * MongoDBIOQuery. It copies the query's fields, with the query id as a string, and adds line
 * numbers and an exception id resolved through the base class and collector context.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.protocol.MongoDBIOQueryData;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;

@Singleton
public class MongoDBIOQueryConverter extends AbstractIOQueryConverter {

	public MongoDBIOQueryConverter() {
		super(MongoDBIOQuery.class);
	}

	@Override
	public IOQueryData createProtocolObject(IOQuery query, String sourceId, CollectorContext context) {
		MongoDBIOQuery mdb = (MongoDBIOQuery) query;
		return new MongoDBIOQueryData(mdb.queryId.toString(), mdb.timestamp, mdb.duration, mdb.rawQuery, mdb.processedQuery, getLineNumbers(query, context), mdb.driverName, sourceId, mdb.numRowsProcessed, mdb.collection, mdb.batchSize, mdb.roundtrips, findExceptionIdString(mdb.exception, context));
	}
}
