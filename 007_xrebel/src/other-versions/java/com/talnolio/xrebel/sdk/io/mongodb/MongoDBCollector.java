/*
 * Receives intercepted MongoDB messages, converts them with IOQueryBuilder and adds the results to
 * the shared IOCollector, but only while it is active. Per-thread state keeps the last recorded
 * query, so a later registerException can attach an error to it. It also keeps a current query set
 * from outside, which IOQueryBuilder extends with cursor roundtrips. INSTANCE gives static access
 * to the injected instance.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQuery;

@Singleton
public final class MongoDBCollector {

	private static final Logger log = LoggerFactory.getLogger("MongoDB");

	private final IOCollector underlying;
	private final IOQueryBuilder queryBuilder;

	private final ThreadLocal<MongoDBIOQuery> lastQuery = new ThreadLocal<MongoDBIOQuery>();
	private final ThreadLocal<MongoDBIOQuery> currentQuery = new ThreadLocal<MongoDBIOQuery>();
	private static MongoDBCollector INSTANCE;

	@Inject
	public MongoDBCollector(IOCollector underlying, IOQueryBuilder queryBuilder) {
		this.underlying = underlying;
		this.queryBuilder = queryBuilder;
		INSTANCE = this;
	}

	public void registerOutMessage(XrMongoDBMessage message) {
		registerOutMessage(message, null);
	}

	public void registerOutMessage(XrMongoDBMessage message, Exception ex) {
		if (!underlying.isActive()) {
			return;
		}
		try {
			// The message class's loader selects the JSON serializer the module has registered for
			// that loader.
			MongoDBIOQuery query = queryBuilder.toIOQuery(message, message.getClass().getClassLoader(), underlying.stackProvider().getStackTrace(), ex);
			// Null means the message was folded into the current query as a roundtrip.
			if (query == null) {
				return;
			}
			// Commands rendered as db.ismaster() or db.buildinfo(), such as {ismaster: 1}, are
			// skipped and do not replace lastQuery.
			if (!"db.ismaster()".equals(query.processedQuery) && !"db.buildinfo()".equals(query.processedQuery)) {
				underlying.add(query);
				lastQuery.set(query);
			}
		} catch (RuntimeException e) {
			log.warn("Failed to collect information on MongoDB message: " + message, e);
		}
	}

	public void registerException(Exception exception) {
		IOQuery last = lastQuery.get();
		// Only the first exception is kept; later ones for the same query are ignored.
		if (last != null && last.exception == null) {
			last.exception = exception;
		}
	}

	public MongoDBIOQuery findLastQuery() {
		return lastQuery.get();
	}

	public void setCurrentQuery(MongoDBIOQuery query) {
		currentQuery.set(query);
	}

	public MongoDBIOQuery findCurrentQuery() {
		return currentQuery.get();
	}

	public static MongoDBCollector getInstance() {
		return INSTANCE;
	}
}
