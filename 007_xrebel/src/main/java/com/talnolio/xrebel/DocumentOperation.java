/*
 * Describes a single-document Couchbase call by bucket, operation name and a document ID taken
 * from the call's arguments. Subclasses replace getDetail with a statement-like rendering.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseDocument;

import java.util.List;

public class DocumentOperation implements CouchbaseOperation {

  private final String operation;

  protected final String bucket;

  protected final String documentId;

  public DocumentOperation(String bucket, String operation, Object[] params) {
    this.bucket = bucket;
    this.operation = operation;
    String docId = findDocumentId(params);
    this.documentId = docId != null ? docId : "Document";
  }

  /**
   * Returns the first argument whose class simple name is "String", or the id of the first
   * XrCouchbaseDocument, whichever comes first; for example, params {"user::1", doc} gives
   * "user::1". Null means no match, and the constructor then uses "Document".
   */
  private String findDocumentId(Object[] params) {
    for (Object p : params) {
      if (p.getClass().getSimpleName().equals("String")) {
        return p.toString();
      }
      if (p instanceof XrCouchbaseDocument) {
        return ((XrCouchbaseDocument) p).id();
      }
    }
    return null;
  }

  @Override
  public String describe() {
    // For example, operation get, ID user::1 and bucket travel give "get( user::1 ); Bucket:
    // travel".
    return String.format("%s( %s ); Bucket: %s", operation, documentId, bucket);
  }

  @Override
  public String getDetail() {
    return String.format("Document ID %s", documentId);
  }

  @Override
  public List<String> getItems() {
    return null;
  }

}
