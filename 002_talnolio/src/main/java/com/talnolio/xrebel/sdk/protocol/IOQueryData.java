/*
 * Base record for one I/O operation captured during a request, shared by database, HTTP, messaging
 * and remote-call variants. The Jackson annotations read the existing "type" property to pick the
 * subclass when reading JSON, and keep that value visible so it also fills the type field.
 * Constructors trim the raw query, hash it and store everything else as given; only diff can be
 * changed after construction.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.QueryHasher;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

@JsonTypeInfo(
  use = JsonTypeInfo.Id.NAME,
  property = "type",
  include = JsonTypeInfo.As.EXISTING_PROPERTY,
  visible = true
)
@JsonSubTypes({
  // Each QueryType constant has one entry, but several names share a class: sql, cassandra, neo4j
  // and hbase all read as SqlDBIOQueryData, redis and dynamodb as DBIOQueryData, and rmi as this
  // base class.
  @JsonSubTypes.Type(value = IOQueryData.class, name = "rmi"),
  @JsonSubTypes.Type(value = DBIOQueryData.class, name = "redis"),
  @JsonSubTypes.Type(value = SqlDBIOQueryData.class, name = "sql"),
  @JsonSubTypes.Type(value = MongoDBIOQueryData.class, name = "mongodb"),
  @JsonSubTypes.Type(value = HttpIOQueryData.class, name = "http"),
  @JsonSubTypes.Type(value = SqlDBIOQueryData.class, name = "cassandra"),
  @JsonSubTypes.Type(value = SqlDBIOQueryData.class, name = "neo4j"),
  @JsonSubTypes.Type(value = SqlDBIOQueryData.class, name = "hbase"),
  @JsonSubTypes.Type(value = DBIOQueryData.class, name = "dynamodb"),
  @JsonSubTypes.Type(value = JmsIOQueryData.class, name = "jms"),
  @JsonSubTypes.Type(value = RabbitMQEvent.class, name = "rabbitmq"),
  @JsonSubTypes.Type(value = CouchbaseIOQueryData.class, name = "couchbase"),
})
public class IOQueryData {

    /**
     * Types of queries that are supported by XRebel
     */
    public enum QueryType {
        sql, mongodb, http, cassandra, neo4j, hbase, rmi, redis, dynamodb, jms, rabbitmq, couchbase
    }

    public final String id;

    public final QueryType type;

    public final long timestamp;

    public final long duration;

    public final String rawQuery;

    public final String queryHash;

    @Nullable
    public final String processedQuery;

    public final int[] lineNumbers;

    @Nullable
    public final String driverName;

    @Nullable
    public final String dataAccessFramework;

    @Nullable
    public final String exceptionId;

    // Unlike the other fields, this one is mutable and left unset by the constructors, so it is
    // assigned afterwards when executions are compared.
    @Nullable
    public Diff diff;

    protected IOQueryData() {
        id = null;
        type = null;
        timestamp = 0;
        duration = 0;
        rawQuery = null;
        processedQuery = null;
        lineNumbers = null;
        driverName = null;
        dataAccessFramework = null;
        queryHash = null;
        exceptionId = null;
    }

    public IOQueryData(String id, QueryType type, long timestamp, long duration, String rawQuery, String processedQuery, String driverName, String dataAccessFramework, int[] lineNumbers) {
        this(id, type, timestamp, duration, rawQuery, processedQuery, driverName, dataAccessFramework, null, lineNumbers);
    }

    public IOQueryData(String id, QueryType type, long timestamp, long duration, String rawQuery, String processedQuery, String driverName, String dataAccessFramework, String exceptionId, int[] lineNumbers) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.duration = duration;
        this.lineNumbers = lineNumbers;
        // Surrounding whitespace is dropped; a null query stays null.
        this.rawQuery = rawQuery != null ? rawQuery.trim() : null;
        this.processedQuery = processedQuery;
        this.driverName = driverName;
        this.dataAccessFramework = dataAccessFramework;
        // The hash is computed from the argument as passed, before trimming, and QueryHasher also
        // receives null when rawQuery is null.
        this.queryHash = QueryHasher.hash(rawQuery);
        this.exceptionId = exceptionId;
    }

}
