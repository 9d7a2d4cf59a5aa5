/*
 * A get of one document whose detail reads as a key lookup, for example SELECT * FROM travel USE
 * KEYS ["user::1"].
 */
package com.talnolio.xrebel;

public class GetOperation extends DocumentOperation {

  public GetOperation(String bucket, Object[] params) {
    super(bucket, "get", params);
  }

  @Override
  public String getDetail() {
    return String.format("SELECT * FROM %s USE KEYS [\"%s\"]", bucket, documentId);
  }

}
