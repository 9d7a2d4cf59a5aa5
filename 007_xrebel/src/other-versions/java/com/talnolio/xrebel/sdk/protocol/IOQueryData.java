/*
 * Base wire value for one recorded I/O operation, such as a SQL query, an HTTP call or a message
 * send, serialized with the bundled Jackson. On reading, Jackson uses the existing "type" property
 * to choose the concrete class, and because visible is true the same value also fills the type
 * field. Constructors trim the raw query and hash it, and they leave exceptionId null unless the
 * ten-argument form is used.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.QueryHashing;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

/**
 * Value object for wiring IO query data over the wire.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", include = JsonTypeInfo.As.EXISTING_PROPERTY, visible=true)
@JsonSubTypes({
    // Several names share a class: cassandra, neo4j and hbase all read as SqlDBIOQueryData, while
    // rmi reads as this base class; a name not listed here has no mapping.
    @JsonSubTypes.Type(name = "rmi",       value = IOQueryData.class),
    @JsonSubTypes.Type(name = "redis",     value = DBIOQueryData.class),
    @JsonSubTypes.Type(name = "sql",       value = SqlDBIOQueryData.class),
    @JsonSubTypes.Type(name = "mongodb",   value = MongoDBIOQueryData.class),
    @JsonSubTypes.Type(name = "http",      value = HttpIOQueryData.class),
    @JsonSubTypes.Type(name = "cassandra", value = SqlDBIOQueryData.class),
    @JsonSubTypes.Type(name = "neo4j",     value = SqlDBIOQueryData.class),
    @JsonSubTypes.Type(name = "hbase",     value = SqlDBIOQueryData.class),
    @JsonSubTypes.Type(name = "dynamodb",  value = DBIOQueryData.class),
    @JsonSubTypes.Type(name = "jms",       value = JmsIOQueryData.class),
    @JsonSubTypes.Type(name = "rabbitmq",  value = RabbitMQEvent.class),
    @JsonSubTypes.Type(name = "couchbase", value = CouchbaseIOQueryData.class)
})
public class IOQueryData {

  // Constant names match the subtype names above, so the type value written out is the same string
  // Jackson uses to pick the class on reading.
  public static enum QueryType {
    sql,
    mongodb,
    http,
    cassandra,
    neo4j,
    hbase,
    rmi,
    redis,
    dynamodb,
    jms,
    rabbitmq,
    couchbase
  }

  public final String id;
  public final QueryType type;
  public final long timestamp;            // when query happened
  public final long duration;             // how long query ran
  public final String rawQuery;
  public final String queryHash;          // hash value of rawQuery
  @Nullable public final String processedQuery;
  // Stores the caller's array without copying it, so later changes to that array show through.
  public final int[] lineNumbers;
  @Nullable public final String driverName;
  @Nullable public final String dataAccessFramework;
  @Nullable public final String exceptionId;
  @Nullable public Diff diff;

  // Leaves every final field null or zero, for subclasses and for construction without arguments.
  protected IOQueryData() {
    this.id = null;
    this.type = null;
    this.timestamp = 0;
    this.duration = 0;
    this.rawQuery = null;
    this.processedQuery = null;
    this.lineNumbers = null;
    this.driverName = null;
    this.dataAccessFramework = null;
    this.queryHash = null;
    this.exceptionId = null;
  }

  public IOQueryData(final String id, final QueryType type, final long timestamp, final long duration,
                     final String rawQuery, final String processedQuery,
                     final String driverName, String dataAccessFramework, final int[] lineNumbers) {
    // Delegates with exceptionId set to null.
    this(id, type, timestamp, duration, rawQuery, processedQuery,
        driverName, dataAccessFramework, null, lineNumbers);
  }

  public IOQueryData(final String id, final QueryType type, final long timestamp, final long duration,
                       final String rawQuery, final String processedQuery,
                       final String driverName, String dataAccessFramework,
                       final String exceptionId, final int[] lineNumbers)
  {
    this.id = id;
    this.type = type;
    this.timestamp = timestamp;
    this.duration = duration;
    this.lineNumbers = lineNumbers;
    this.rawQuery = rawQuery != null ? rawQuery.trim() : null;
    this.processedQuery = processedQuery;
    this.driverName = driverName;
    this.dataAccessFramework = dataAccessFramework;
    // The hash is taken from the untrimmed argument, so a rawQuery of " x " is stored as "x" while
    // the hash is computed from " x ".
    this.queryHash = QueryHashing.hash(rawQuery);
    this.exceptionId = exceptionId;
  }

}
