/*
 * A remove of one document whose detail reads as a key-based delete, for example DELETE FROM
 * travel USE KEYS ["user::1"].
 */
package com.talnolio.xrebel;

public class RemoveOperation extends DocumentOperation {

  public RemoveOperation(String bucket, Object[] params) {
    super(bucket, "remove", params);
  }

  @Override
  public String getDetail() {
    return String.format("DELETE FROM %s USE KEYS [\"%s\"]", bucket, documentId);
  }

}
