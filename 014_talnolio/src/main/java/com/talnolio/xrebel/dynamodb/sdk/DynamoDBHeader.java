/*
 * Holds the header names for the SDK invocation id and the target action.
 */
package com.talnolio.xrebel.dynamodb.sdk;

public enum DynamoDBHeader {
  RequestHeader("amz-sdk-invocation-id"), ResponseHeader("X-Amz-Target");

  private String value;

  DynamoDBHeader(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
