/*
 * Handles HTTP requests recognised as DynamoDB calls. accepts checks the target header, and handle
 * builds an IOQuery from the request and the current stack trace, then adds it to the IOManager.
 * The most recently constructed instance is also published through a static field for code that
 * does not use injection.
 */
package com.talnolio.xrebel.sdk.io.dynamodb;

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
  /**
   * Set in the constructor, so getInstance returns null until injection has created a handler, and
   * the latest instance after that.
   */
  private static DynamoDBHandler INSTANCE;

  @Inject
  public DynamoDBHandler(final DynamoDBIOQueryBuilder queryBuilder, final IOManager ioManager) {
    this.queryBuilder = queryBuilder;
    this.ioManager = ioManager;
    INSTANCE = this;
  }

  public static DynamoDBHandler getInstance() {
    return INSTANCE;
  }

  IOManager getIOManager() {
    return ioManager;
  }

  @Override
  public void handle(final XrIoHttpRequest request) {
    // The builder returns null when the target header is missing; such requests are dropped
    // instead of added.
    final IOQuery query = queryBuilder.build(request, ioManager.stackProvider().getStackTrace());

    if (query != null) {
      ioManager.add(query);
    }
  }

  /**
   * Package-private entry point for queries built elsewhere; null is ignored here too.
   */
  void handle(IOQuery query) {
    if (query != null) {
      ioManager.add(query);
    }
  }

  @Override
  public boolean accepts(XrIoHttpRequest request) {
    // Format: DynamoDB_<version>.<operation>
    String targetHeader = request.__xr__requestHeader(DynamoDBHeader.ResponseHeader.getValue());
    // E.g. "DynamoDB_1.GetItem" is accepted; a missing header or any other prefix is rejected.
    if (targetHeader != null && targetHeader.startsWith("DynamoDB_")) {
      return true;
    }
    return false;
  }
}
