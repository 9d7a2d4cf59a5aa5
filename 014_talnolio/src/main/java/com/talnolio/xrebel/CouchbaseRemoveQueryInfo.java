/*
 * Renders a remove operation as DELETE text, e.g. bucket b and id k1 give DELETE FROM b USE KEYS
 * ["k1"].
 */
package com.talnolio.xrebel;

public class CouchbaseRemoveQueryInfo extends CouchbaseOperationInfo {

  public CouchbaseRemoveQueryInfo(String bucketName, Object[] args) {
    super(bucketName, "remove", args);
  }

  @Override
  public String getStatement() {
    return String.format("DELETE FROM %s USE KEYS [\"%s\"]", bucketName, documentId);
  }
}
