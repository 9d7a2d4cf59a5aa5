/*
 * Appends after-return hooks to five methods of the request executor class, each in its own try
 * block so that a missing method or a compile error drops only that hook. handleErrorResponse
 * binds its return value to the request key read from the DynamoDBHeader.RequestHeader header, and
 * afterResponse and afterError both drop that key's entry. captureExceptionMetrics records a query
 * map entry for create-table requests, and lastReset calls handleMockRequests. The hooks compile
 * against a field named request in the executor; if that fails, the hook is skipped.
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

public class AmazonRequestExecutorProcessor extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
		try {
			// Step 1 - Failed connection
			CtMethod m = ctClass.getDeclaredMethod("handleErrorResponse");
			m.insertAfter("Object requestKey = request.getHeaders().get(\""+ DynamoDBHeader.RequestHeader.getValue() + "\");" +
					"if (requestKey != null) {  " + DynamoDBExceptionBinder.class.getName() + ".bindExceptionToQuery(requestKey.toString(), $_);}");
		} catch (Exception ignored) {}

		try {
			// Step 2 - Got response without exceptions
			CtMethod m2 = ctClass.getDeclaredMethod("afterResponse");
			m2.insertAfter("Object requestKey = request.getHeaders().get(\""+ DynamoDBHeader.RequestHeader.getValue() + "\");" +
					"if (requestKey != null) {  " + DynamoDBExceptionBinder.class.getName() + ".invalidateMapEntry(requestKey.toString());}");
		} catch (Exception ignored) {}

		try {
			// After error hook
			CtMethod m3 = ctClass.getDeclaredMethod("afterError");
			m3.insertAfter("Object requestKey = request.getHeaders().get(\""+ DynamoDBHeader.RequestHeader.getValue() + "\");" +
					"if (requestKey != null) {  " + DynamoDBExceptionBinder.class.getName() + ".invalidateMapEntry(requestKey.toString());}");
		} catch (Exception ignored) {}

		try {
			//Step 3 - Have request object body here
			CtMethod m3 = ctClass.getDeclaredMethod("captureExceptionMetrics");
			// $1 is the first argument of captureExceptionMetrics and becomes the last argument of
			// createQueryMapEntry; this hook reads the executor's request field, not a method
			// parameter.
			m3.insertAfter("if (request.getOriginalRequest().getClass().isAssignableFrom(com.amazonaws.services.dynamodbv2.model.CreateTableRequest.class)) {  " +
					DynamoDBExceptionBinder.class.getName() + ".createQueryMapEntry(request.getHttpMethod().name(), request.getEndpoint(), " +
					"request.getResourcePath(), request.getHeaders(), request.getOriginalRequest().toString(), $1);}");
		} catch (Exception ignored) {}

		try {
			// Mock response at last
			CtMethod m4 = ctClass.getDeclaredMethod("lastReset");
			m4.insertAfter("" + DynamoDBExceptionBinder.class.getName() + ".handleMockRequests();" );
		} catch (Exception ignored) {}
	}
}
