/*
 * Adds code after three methods of the instrumented class. After handleErrorResponse it passes the
 * request-header key and the method's result to bindExceptionToQuery. After afterResponse it calls
 * invalidateMapEntry for that key. After lastReset it records a query-map entry when the original
 * request passes the CreateTableRequest check. Each insertion sits in its own try, so a missing
 * method or a compile error skips only that hook.
 */
package com.talnolio.xrebel.cbp;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.dynamodb.sdk.DynamoDBExceptionBinder;
import com.talnolio.xrebel.sdk.io.dynamodb.DynamoDBHeader;

public class DynamoDBLegacyProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass clazz) throws CannotCompileException, NotFoundException {
    try {
      // $_ is the method's return value. The snippet must also resolve the target's own name
      // request, and if it cannot, the compile error is swallowed and this hook is skipped.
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

    // $2 is the method's second parameter. isAssignableFrom is true when the original request's
    // class is CreateTableRequest or one of its supertypes, and the cast below then assumes it is
    // a CreateTableRequest.
    try {
      // Only insert this code if we're a create table type of request
      clazz.getDeclaredMethod("lastReset").insertAfter(
          "if($2.getOriginalRequest().getClass().isAssignableFrom(com.amazonaws.services.dynamodbv2.model.CreateTableRequest.class)) {" +
          "String tableName = ((com.amazonaws.services.dynamodbv2.model.CreateTableRequest)($2.getOriginalRequest())).getTableName();" +
          DynamoDBExceptionBinder.class.getName() + ".createQueryMapEntry($2.getHeaders(), $2.getOriginalRequest().toString(), tableName, $_);" +
          "}"
      );
    } catch (Exception e) {
    }
  }
}
