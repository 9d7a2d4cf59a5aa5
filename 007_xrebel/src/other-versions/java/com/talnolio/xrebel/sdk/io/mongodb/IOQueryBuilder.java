/*
 * Turns an intercepted MongoDB wire message into a MongoDBIOQuery whose processed query is a
 * readable string such as db.users.find({...}). toIOQuery first folds an OP_GET_MORE message into
 * the collector's current query as an extra roundtrip and returns null for it. Otherwise
 * getProcessedQuery chooses a formatter by opcode, and each formatter appends to a StringBuilder.
 * Queries and documents become JSON through asJSON, using the serializer the module keeps for the
 * given class loader.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.Platform;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Singleton
public class IOQueryBuilder {
	private static final Logger log = LoggerFactory.getLogger("MongoDB");

	private final MongoDBModule module;

	@Inject
	public IOQueryBuilder(MongoDBModule module) {
		this.module = module;
	}

	public MongoDBIOQuery toIOQuery(XrMongoDBMessage message, ClassLoader userCodeClassLoader, StackTraceBuilder stackTraceBuilder, Exception exception) {
		try {
			TimeMeasurement timeMeasurement = message.__xr__time();

			// special handling for OP_GET_MORE
			if (message.__xr__opCode() == XrOpCode.OP_GET_MORE) {
				// getInstance returns the static singleton, so the collector must already be
				// constructed; with no current query the message falls through and is recorded as
				// a query of its own.
				MongoDBIOQuery last = MongoDBCollector.getInstance().findCurrentQuery();
				if (last != null) {
					last.addRoundtrip(timeMeasurement.durationInNanos, message.__xr__resultCount());
					return null; // adds roundtrip but should not be separately collected
				} else {
					// according to our current logic this should never happen...
					log.warn("Unexpected OP_GET_MORE - no active query to place it under");
				}
			}

			return new MongoDBIOQuery(
					getProcessedQuery(message, userCodeClassLoader),
					timeMeasurement.startTimeInMillis,
					timeMeasurement.durationInNanos,
					stackTraceBuilder,
					message.__xr__resultCount(),
					message.__xr__collectionName(),
					exception
			);
		} catch (RuntimeException e) {
			// Logged and rethrown; MongoDBCollector.registerOutMessage catches it and logs a
			// warning.
			log.error("Error getting info about MongoDB Message " + message, e);
			throw e;
		}
	}

	private String getProcessedQuery(XrMongoDBMessage message, ClassLoader userCodeClassLoader) {
		XrOpCode opCode = message.__xr__opCode();
		String collectionName = message.__xr__collectionName();
		Object transformedQuery = message.__xr__query();

		switch (opCode) {
			case OP_QUERY: {
				return handleQueryOp(userCodeClassLoader, collectionName, transformedQuery);
			}
			case OP_INSERT: {
				return handleInsertOp(message, userCodeClassLoader, collectionName);
			}
			case OP_UPDATE: {
				return handleUpdateOp(message, userCodeClassLoader, collectionName, transformedQuery);
			}
			case OP_DELETE: {
				return handleDeleteOp(userCodeClassLoader, collectionName, transformedQuery);
			}
			case OP_GET_MORE: {
				// already handled before, but if that option changes would return opCode.name()
				return opCode.name();
			}
			default:
				// Other opcodes have no formatter, so the opcode name is followed directly by the
				// JSON of the message objects.
				return opCode.name() + asJSON(userCodeClassLoader, message.__xr__objects());
		}
	}


	@SuppressWarnings("unchecked")
	private String handleQueryOp(ClassLoader userCodeClassLoader, String collectionName, Object transformedQuery) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("db.");

		// special handling of $cmd - transform them to db.collection.cmd values
		boolean hasSpecial = false;
		// $cmd messages carry the command as the map's first entry, e.g. {count: "users", query:
		// {age: 5}} gives key count and the String value users, so the result is
		// db.users.count(<JSON of {age: 5}>).
		if("$cmd".equals(collectionName) && transformedQuery instanceof Map<?, ?>){
			Map<String, Object> queryMap = (Map<String, Object>) transformedQuery;
			for (Map.Entry<String, Object> entry : queryMap.entrySet()) {
				hasSpecial = true;
				String key = entry.getKey();
				Object firstValue = entry.getValue();
				Object query = null;
				if (firstValue instanceof String) {
					//usually collection name
					buffer.append(firstValue);
					buffer.append(".");
				} else {
					// Any value other than Integer 1 is treated as the command's own argument; the
					// flag form {ismaster: 1} leaves query null, finds no query or pipeline entry,
					// and yields db.ismaster().
					if (!firstValue.equals(1))
						query = firstValue;
				}
				buffer.append(key);
				if ("findandmodify".equalsIgnoreCase(key) || "mapreduce".equalsIgnoreCase(key)) {
					// For findandmodify and mapreduce the command key is removed from the
					// message's own map and all remaining entries are serialized as the argument.
					queryMap.remove(key);
					buffer.append("(");
					buffer.append(asJSON(userCodeClassLoader, queryMap));
					buffer.append(")");
				} else {
					if (query == null) {
						query = queryMap.get("query");
					}
					if (query == null) {
						// for aggregate
						query = queryMap.get("pipeline");
					}
					if (query != null) {
						buffer.append("(");
						buffer.append(asJSON(userCodeClassLoader, query));
						buffer.append(")");
					} else {
						buffer.append("()");
					}

				}

				// only the first entry is used
				break;
			}
		}
		// Non-$cmd queries, $cmd queries that are not maps and $cmd maps with no entries all fall
		// back to db.<collection>.find(<query>).
		if (!hasSpecial) {
			buffer.append(collectionName);
			buffer.append(".find(");
			buffer.append(asJSON(userCodeClassLoader, transformedQuery));
			buffer.append(")");
		}
		return buffer.toString();
	}


	private String handleInsertOp(XrMongoDBMessage message, ClassLoader userCodeClassLoader, String collectionName) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("db.");
		buffer.append(collectionName);
		buffer.append(".insert(");
		buffer.append(asJSON(userCodeClassLoader, message.__xr__objects()));
		buffer.append(")");
		return buffer.toString();
	}

	@SuppressWarnings("unchecked")
	private String handleUpdateOp(XrMongoDBMessage message, ClassLoader userCodeClassLoader, String collectionName, Object transformedQuery) {
		StringBuilder buffer = new StringBuilder();
		Object documents = message.__xr__objects();
		// a bulk operation
		if (transformedQuery instanceof List && documents instanceof List) {
			boolean useNewLines = false;
			List<Object> queries = (List<Object>) transformedQuery;
			// Each query is paired with the document at the same position, so the documents list
			// must be at least as long as the queries list.
			Iterator<Object> docIterator = ((List<Object>) documents).iterator();
			for (Object query : queries) {
				// Newlines go only between statements: two updates give db.c.update(q1, d1), a
				// newline, then db.c.update(q2, d2), with no trailing newline.
				if (useNewLines) {
					buffer.append("\n");
				}
				useNewLines = true;
				addUpdate(userCodeClassLoader, collectionName, query, docIterator.next(), buffer);
			}
		} else {
			addUpdate(userCodeClassLoader, collectionName, transformedQuery, documents, buffer);
		}
		return buffer.toString();
	}

	@SuppressWarnings("unchecked")
	private String handleDeleteOp(ClassLoader userCodeClassLoader, String collectionName, Object transformedQuery) {

		StringBuilder buffer = new StringBuilder();

		// a bulk operation
		if (transformedQuery instanceof List) {
			// Same newline-separated layout as bulk updates, with one db.<collection>.remove(...)
			// per query.
			boolean useNewLines = false;
			List<Object> queries = (List<Object>) transformedQuery;
			for (Object query : queries) {
				if (useNewLines) {
					buffer.append("\n");
				}
				useNewLines = true;
				addRemove(userCodeClassLoader, collectionName, query, buffer);
			}
		} else {
			// a single query
			addRemove(userCodeClassLoader, collectionName, transformedQuery, buffer);
		}

		return buffer.toString();
	}


	private void addUpdate(ClassLoader userCodeClassLoader, String collectionName, Object query, Object document, StringBuilder buffer) {
		buffer.append("db.");
		buffer.append(collectionName);
		buffer.append(".update(");
		buffer.append(asJSON(userCodeClassLoader, query));
		buffer.append(", ");
		buffer.append(asJSON(userCodeClassLoader, document));
		buffer.append(")");
	}

	private void addRemove(ClassLoader userCodeClassLoader, String collectionName, Object query, StringBuilder buffer) {
		buffer.append("db.");
		buffer.append(collectionName);
		buffer.append(".remove(");
		buffer.append(asJSON(userCodeClassLoader, query));
		buffer.append(")");
	}

	private String asJSON(ClassLoader userCodeClassLoader, Object source) {
		try {
			// The serializer is looked up on every call; any exception is logged and replaced by a
			// placeholder string, so one object that cannot be serialized does not fail the whole
			// query text.
			return module.getSerializer(userCodeClassLoader).toJSON(source);
		} catch (Exception e) {
			log.error("Could not serialize " + Platform.identityString(source), e);
			return "<Could not serialize " + Platform.identityString(source) + ">";
		}
	}

}
