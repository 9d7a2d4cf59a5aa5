package com.talnolio.xrebel.sdk.io.mongodb;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Common view of bulk write requests; getFilter, getDocument and getUpdateValue each expose one
 * part of a request.
 */
public interface XrWriteRequest {
  BsonDocument getFilter();
  BsonDocument getDocument();
  /** Get the replacement or update value associated with this request. */
  BsonValue getUpdateValue();
}
