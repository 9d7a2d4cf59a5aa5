/*
 * Registers processors for the AWS SDK's AmazonHttpClient and its nested RequestExecutor class at
 * boot time, keyed by binary class name; DynamoDBPlugin binds this class as its core module.
 */
package com.talnolio.xrebel.sdk.io.dynamodb;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.AmazonHttpClientProcessor;
import com.talnolio.xrebel.AmazonRequestExecutorProcessor;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class DynamoDBCoreModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices s) {
    s.addCBP("com.amazonaws.http.AmazonHttpClient$RequestExecutor", new AmazonRequestExecutorProcessor());
    s.addCBP("com.amazonaws.http.AmazonHttpClient", new AmazonHttpClientProcessor());
  }
}
