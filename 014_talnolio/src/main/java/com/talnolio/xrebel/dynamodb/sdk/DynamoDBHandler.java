/*
 * Feeds DynamoDB HTTP calls into the IOManager: accepts picks requests whose X-Amz-Target header
 * starts with "DynamoDB_", and handle builds the query with the current stack snapshot and adds it
 * unless the builder returns null.
 */
package com.talnolio.xrebel.dynamodb.sdk;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4Handler;

@Singleton
public class DynamoDBHandler implements HttpCore4Handler {

  private final DynamoDBIOQueryBuilder queryBuilder;
  private final IOManager ioManager;

  @Inject
  public DynamoDBHandler(DynamoDBIOQueryBuilder queryBuilder, IOManager ioManager) {
    this.queryBuilder = queryBuilder;
    this.ioManager = ioManager;
  }

  /**
   * Package-private so DynamoDBExceptionBinder can take stack snapshots from the same IOManager.
   */
  IOManager getIOManager() {
    return ioManager;
  }

  @Override
  public void handle(XrIoHttpRequest request) {
    IOQuery query = queryBuilder.build(request, ioManager.stackProvider().getStackSnapshot());
    if (query != null) {
      ioManager.add(query);
    }
  }

  /**
   * Adds a query built elsewhere, such as one reported by DynamoDBExceptionBinder.
   */
  void handle(IOQuery query) {
    if (query != null) {
      ioManager.add(query);
    }
  }

  @Override
  public boolean accepts(XrIoHttpRequest request) {
    String h1 = request.__xr__requestHeader(DynamoDBHeader.ResponseHeader.getValue());
    return h1 != null && h1.startsWith("DynamoDB_");
  }

}
