/*
 * Adds code after five methods of the instrumented class. After handleErrorResponse it binds the
 * method's result to the request-header key. After afterResponse and after afterError it
 * invalidates the map entry for that key. After captureExceptionMetrics it records a
 * CreateTableRequest query with the first parameter. After lastReset it calls handleMockRequests.
 * Each insertion is attempted independently, and a failed lookup or compile leaves only that
 * method unchanged.
 */
package com.talnolio.xrebel.cbp;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.dynamodb.sdk.DynamoDBExceptionBinder;
import com.talnolio.xrebel.sdk.io.dynamodb.DynamoDBHeader;

public class DynamoDBProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass clazz) throws CannotCompileException, NotFoundException {
    try {
      clazz.getDeclaredMethod("handleErrorResponse").insertAfter(
          "Object requestKey = request.getHeaders().get(\"" + DynamoDBHeader.RequestHeader.getValue() + "\");" +
          "if (requestKey != null) {" +
          "  " + DynamoDBExceptionBinder.class.getName() + ".bindExceptionToQuery(requestKey.toString(), $_);" +
          "}"
      );
    } catch (Exception e) {
    }

    try {
      clazz.getDeclaredMethod("afterResponse").insertAfter(
          "Object requestKey = request.getHeaders().get(\"" + DynamoDBHeader.RequestHeader.getValue() + "\");" +
          "if (requestKey != null) {" +
          "  " + DynamoDBExceptionBinder.class.getName() + ".invalidateMapEntry(requestKey.toString());" +
          "}"
      );
    } catch (Exception e) {
    }

    try {
      // Same cleanup as afterResponse, so the map entry is dropped on the error path as well.
      clazz.getDeclaredMethod("afterError").insertAfter(
          "Object requestKey = request.getHeaders().get(\"" + DynamoDBHeader.RequestHeader.getValue() + "\");" +
          "if (requestKey != null) {" +
          "  " + DynamoDBExceptionBinder.class.getName() + ".invalidateMapEntry(requestKey.toString());" +
          "}"
      );
    } catch (Exception e) {
    }

    try {
      // Only insert this code if we're a create table type of request
      clazz.getDeclaredMethod("captureExceptionMetrics").insertAfter(
          "if(request.getOriginalRequest().getClass().isAssignableFrom(com.amazonaws.services.dynamodbv2.model.CreateTableRequest.class)) {" +
          "String tableName = ((com.amazonaws.services.dynamodbv2.model.CreateTableRequest)(request.getOriginalRequest())).getTableName();" +
          DynamoDBExceptionBinder.class.getName() + ".createQueryMapEntry(request.getHeaders(), request.getOriginalRequest().toString(), tableName, $1);" +
          "}"
      );
    } catch (Exception e) {
    }

    try {
      // The call takes no arguments, so this hook relies on nothing from the target method's
      // scope.
      clazz.getDeclaredMethod("lastReset").insertAfter(DynamoDBExceptionBinder.class.getName() + ".handleMockRequests();");
    } catch (Exception e) {
    }
  }
}
