/*
 * Patches a Couchbase query result class to implement XrCouchbaseResult. Its size comes from the
 * hits field, and its errors are passed through CouchbaseErrorToExceptionConverter.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.couchbase.sdk.CouchbaseErrorToExceptionConverter;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseResult;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class CouchbaseQueryResultCBP extends InterfaceAddingCBP {

  public CouchbaseQueryResultCBP() {
    super(XrCouchbaseResult.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass clazz) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, clazz);

    // Reads the hits field directly, so the patched class must declare it with a size() method.
    clazz.addMethod(CtMethod.make("public int __xr__getSize() {" +
        "  return this.hits.size();" +
        "}", clazz));

    // Unlike the async result patcher, the errors() list goes to the converter as it is, with no
    // formatting of code and msg. Null or empty errors give null. Otherwise only the first
    // converted exception is returned.
    clazz.addMethod(CtMethod.make(
        "public RuntimeException __xr__getErrorsAsException() { " +
            " java.util.List errorMessages = errors();" +
            " if (errorMessages == null || errorMessages.isEmpty()) {" +
            "   return null;" +
            " }" +
            " return (RuntimeException) " + CouchbaseErrorToExceptionConverter.class.getName() + ".convertErrorsToExceptions(errorMessages, 2).get(0); " +
            "}",
        clazz));
  }
}
