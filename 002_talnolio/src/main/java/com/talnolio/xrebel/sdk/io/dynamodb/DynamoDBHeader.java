/*
 * Names of the HTTP headers read for DynamoDB requests: the SDK invocation id and the target
 * operation.
 */
package com.talnolio.xrebel.sdk.io.dynamodb;

public enum DynamoDBHeader {

	RequestHeader("amz-sdk-invocation-id"),
	ResponseHeader("X-Amz-Target");

	private String value;

	DynamoDBHeader(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
