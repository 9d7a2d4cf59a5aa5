/*
 * Patches a Couchbase async result class so it implements XrCouchbaseResult, adding a size method
 * and an error-to-exception method that are compiled from Javassist source strings. The size comes
 * from the class's own allRows field. The errors come from its own errors() method, where each
 * entry is read as a JsonObject that carries code and msg.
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

public class CouchbaseAsyncResultCBP extends InterfaceAddingCBP {

  public CouchbaseAsyncResultCBP() {
    super(XrCouchbaseResult.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass clazz) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, clazz);

    // The generated body reads the allRows field directly. The patched class must therefore
    // declare a field of that name that has a size() method, or compiling the body fails.
    clazz.addMethod(CtMethod.make("public int __xr__getSize() {" +
        "  return this.allRows.size();" +
        "}", clazz));

    // Kept as a full class name because the generated body has no import for it, so both the
    // declaration and the cast must spell it out.
    String jsonObjectType = "com.couchbase.client.java.document.json.JsonObject";
    // Each error becomes text such as Code 4000: bad query. Null or empty errors give null.
    // Otherwise only the first exception from the converter is returned.
    clazz.addMethod(CtMethod.make(
        "public RuntimeException __xr__getErrorsAsException() {" +
            "  java.util.List er = errors();" +
            "  if (er == null || er.isEmpty()) {" +
            "    return null;" +
            "  }" +
            "  java.util.List errorMessages = new java.util.ArrayList(er.size());" +
            "  for (java.util.Iterator iter = er.iterator(); iter.hasNext();) {" +
            "   " + String.format("%s error = (%s) iter.next();", jsonObjectType, jsonObjectType) +
            "    String errorMessage = String.format(\"Code %s: %s\", new Object[]{error.get(\"code\"), error.get(\"msg\")});" +
            "    errorMessages.add(errorMessage);" +
            "  }" +
            "  return (RuntimeException) " + CouchbaseErrorToExceptionConverter.class.getName() + ".convertErrorsToExceptions(errorMessages, 2).get(0);" +
            "}",
        clazz));
  }
}
