/*
 * Registers bytecode processors for the AWS HTTP client's inner request executor class and for the
 * outer client class, so DynamoDB request outcomes reach DynamoDBExceptionBinder.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class AmazonHttpClientModule implements CoreModule {

	@Override
	public void initialize(BoottimeServices boottimeServices) {
		boottimeServices.addCBP("com.amazonaws.http.AmazonHttpClient$RequestExecutor", new AmazonRequestExecutorProcessor());
		boottimeServices.addCBP("com.amazonaws.http.AmazonHttpClient", new AmazonHttpClientProcessor());
	}

}
