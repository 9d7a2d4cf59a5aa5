/*
 * Describes a key lookup as an equivalent N1QL statement, for example SELECT * FROM users USE KEYS
 * ["u1"].
 */
package com.talnolio.xrebel;

public class CouchbaseN1qlInfo extends CouchbaseOperationInfo {
  public CouchbaseN1qlInfo(String bucketName, Object[] args) {
    super(bucketName, "get", args);
  }

  @Override
  public String getStatement() {
    return String.format("SELECT * FROM %s USE KEYS [\"%s\"]", bucketName, documentId);
  }
}
