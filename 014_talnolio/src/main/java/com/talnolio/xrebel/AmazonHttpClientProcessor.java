/*
 * Rewrites three methods of the AWS client class, when they exist, by appending source that runs
 * after each method returns. The appended code reads a request key from the header named by
 * DynamoDBHeader.RequestHeader and passes it to DynamoDBExceptionBinder. An error response binds
 * its returned value to that key, a received response drops the key's entry, and lastReset records
 * a query entry when the original request's class passes an isAssignableFrom check against
 * CreateTableRequest. Each hook sits in its own try block, so a missing method or a compile
 * failure skips only that hook.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.dynamodb.sdk.DynamoDBExceptionBinder;
import com.talnolio.xrebel.dynamodb.sdk.DynamoDBHeader;

public class AmazonHttpClientProcessor extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
		try {
			// Failed connection
			CtMethod m = ctClass.getDeclaredMethod("handleErrorResponse");
			// In insertAfter source, $_ is the value the method returns; when the request carries
			// no key header the hook does nothing.
			m.insertAfter("Object requestKey = request.getHeaders().get(\""+ DynamoDBHeader.RequestHeader.getValue() + "\");" +
					"if (requestKey != null) {  " + DynamoDBExceptionBinder.class.getName() + ".bindExceptionToQuery(requestKey.toString(), $_);}");
		} catch (Exception ignored) {}
		try {
			// Response received
			CtMethod m2 = ctClass.getDeclaredMethod("afterResponse");
			m2.insertAfter("Object requestKey = request.getHeaders().get(\""+ DynamoDBHeader.RequestHeader.getValue() + "\");" +
					"if (requestKey != null) {  " + DynamoDBExceptionBinder.class.getName() + ".invalidateMapEntry(requestKey.toString());}");
		} catch (Exception ignored) {}
		try {
			// Last hook
			CtMethod m3 = ctClass.getDeclaredMethod("lastReset");
			m3.insertAfter("if ($2.getOriginalRequest().getClass().isAssignableFrom(com.amazonaws.services.dynamodbv2.model.CreateTableRequest.class)) {  " +
					"String tableName = ((com.amazonaws.services.dynamodbv2.model.CreateTableRequest)($2.getOriginalRequest())).getTableName();  " + DynamoDBExceptionBinder.class.getName() +
					".createQueryMapEntry($2.getHttpMethod().name(), $2.getEndpoint(), $2.getResourcePath(), $2.getHeaders(), $2.getOriginalRequest().toString(), $_);}");
		} catch (Exception ignored) {}
	}

}
