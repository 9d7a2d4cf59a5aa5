/*
 * Describes one Couchbase document operation for display, pulling the document id out of the
 * call's arguments.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseDocument;

public class CouchbaseOperationInfo implements QueryInfo {

  private final String operation;

  protected final String bucketName;
  protected final String documentId;

  public CouchbaseOperationInfo(String bucketName, String operation, Object[] args) {
    this.bucketName = bucketName;
    this.operation = operation;
    String parsedDocumentId = extractDocumentId(args);
    this.documentId = parsedDocumentId != null ? parsedDocumentId : "Document";
  }

  /**
   * Returns the first argument whose simple class name is String, or the id of the first
   * XrCouchbaseDocument, whichever comes first. Without either, it returns null and the
   * constructor falls back to the literal Document.
   */
  private String extractDocumentId(Object[] args) {
    for (Object arg : args) {
      if (arg.getClass().getSimpleName().equals("String")) {
        return arg.toString();

      } else if (arg instanceof XrCouchbaseDocument) {
        return ((XrCouchbaseDocument) arg).id();
      }
    }
    return null;
  }

  @Override
  public String getFormattedStatement() {
    // For upsert on id u1 in bucket users, this gives upsert( u1 ); Bucket: users.
    return String.format("%s( %s ); Bucket: %s", operation, documentId, bucketName);
  }

  @Override
  public String getStatement() {
    return String.format("Document ID %s", documentId);
  }
}
