/*
 * Abstract base for recorded I/O events that Jackson writes and reads back polymorphically. The
 * JSON "type" property is also the type field, and it picks the concrete subclass; several type
 * names share one subclass. Every event carries final fields for id, type, title, timing, optional
 * result size, exception id and sampling info. generateHash turns a string into a lowercase hex
 * MD5 digest.
 */
package com.talnolio.xrebel.sdk.protocol.io;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * EXISTING_PROPERTY with visible=true reads the subtype name from the event's own type property
 * and still passes it on, so the type field gets filled.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", include = JsonTypeInfo.As.EXISTING_PROPERTY, visible = true)
@JsonSubTypes( {
  // Several names share a subclass: rmi, redis and dynamodb map to SimpleIOEvent, and sql,
  // cassandra, neo4j and hbase map to QueryIOEvent.
  @JsonSubTypes.Type(name = "rmi", value=SimpleIOEvent.class),
  @JsonSubTypes.Type(name = "redis", value=SimpleIOEvent.class),
  @JsonSubTypes.Type(name = "sql", value = QueryIOEvent.class),
  @JsonSubTypes.Type(name = "mongodb", value = MongoDBIOEvent.class),
  @JsonSubTypes.Type(name = "http", value = HttpIOEvent.class),
  @JsonSubTypes.Type(name = "cassandra", value = QueryIOEvent.class),
  @JsonSubTypes.Type(name = "neo4j", value = QueryIOEvent.class),
  @JsonSubTypes.Type(name = "hbase", value = QueryIOEvent.class),
  @JsonSubTypes.Type(name = "dynamodb", value = SimpleIOEvent.class),
  @JsonSubTypes.Type(name = "jms", value = JmsIOEvent.class),
  @JsonSubTypes.Type(name = "rabbitmq", value = RabbitMQEvent.class),
  @JsonSubTypes.Type(name = "couchbase", value = CouchbaseIOEvent.class),
  @JsonSubTypes.Type(name = "jpa", value = OrmIOEvent.class),
  @JsonSubTypes.Type(name = "hibernate", value = OrmIOEvent.class)
})
public abstract class IOEvent {

  // Constant names match the subtype names above one for one, 14 of each, so each enum value has a
  // registered subclass.
  public enum EventType {
    sql, mongodb, http, cassandra, neo4j, hbase, rmi, redis, dynamodb, jms, rabbitmq, couchbase, jpa, hibernate;
  }

  public final UUID id;

  public final EventType type;
  public final long timestamp;
  public final long duration;
  public final String title;
  public final String hash;
  @Nullable public final UUID exceptionId;
  @Nullable public final Integer resultSize;
  @Nullable public final IOEventSamplingInfo samplingPopulation;

  protected IOEvent() {
    this.id = null;
    this.type = null;
    this.timestamp = 0;
    this.duration = 0;
    this.hash = null;
    this.exceptionId = null;
    this.title = null;
    this.resultSize = null;
    this.samplingPopulation = null;
  }

  protected IOEvent(UUID id, EventType type, String title, long timestamp, long duration, Integer resultSize, UUID exceptionId, String hash,
      IOEventSamplingInfo samplingPopulation) {
    this.id = id;
    this.type = type;
    this.title = title;
    this.timestamp = timestamp;
    this.duration = duration;
    this.resultSize = resultSize;
    this.exceptionId = exceptionId;
    this.hash = hash;
    this.samplingPopulation = samplingPopulation;
  }

  public static String generateHash(String input) {
    try {
      // Encodes with the platform default charset; a null input throws NullPointerException, which
      // is not caught here.
      byte[] thedigest = MessageDigest.getInstance("MD5").digest(input.getBytes());
      StringBuilder toRet = new StringBuilder();
      // Each byte is masked to 0..255 and printed as two lowercase hex digits, so 16 MD5 bytes
      // give 32 characters; for example, byte -1 becomes "ff".
      for (byte singleByte : thedigest) {
        toRet.append(String.format("%02x", singleByte & 0xff));
      }
      return toRet.toString();
    } catch (NoSuchAlgorithmException e) {
      // MD5 is one of the algorithms every Java platform must provide, so this only rewraps a
      // checked exception.
      throw new IllegalStateException(e);
    }
  }

}
