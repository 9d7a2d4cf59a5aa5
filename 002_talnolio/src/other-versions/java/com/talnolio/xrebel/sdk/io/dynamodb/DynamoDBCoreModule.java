/*
 * At boot, registers one processor for the AWS SDK's nested RequestExecutor class and a legacy
 * processor for AmazonHttpClient itself.
 */
package com.talnolio.xrebel.sdk.io.dynamodb;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.cbp.DynamoDBLegacyProcessor;
import com.talnolio.xrebel.cbp.DynamoDBProcessor;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.CoreModule;

@Singleton
public class DynamoDBCoreModule implements CoreModule {

    @Override
    public void initialize(BoottimeServices boot) {
        boot.addCBP("com.amazonaws.http.AmazonHttpClient$RequestExecutor", new DynamoDBProcessor());
        boot.addCBP("com.amazonaws.http.AmazonHttpClient", new DynamoDBLegacyProcessor());
    }
}
