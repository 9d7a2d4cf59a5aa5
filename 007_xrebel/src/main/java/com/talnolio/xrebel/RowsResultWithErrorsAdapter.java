/*
 * Makes a row-result class implement XrCouchbaseResult. Size is the length of its allRows field,
 * and errors come from its errors() list of JSON objects. Each error is formatted into a message,
 * and the first exception the converter builds is returned.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.couchbase.sdk.CouchbaseErrorToExceptionConverter;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseResult;

/**
 * Adds to Couchbase results convenience functions XR needs.
 */
public class RowsResultWithErrorsAdapter extends InterfaceAddingCBP {

  /**
   * The second constructor argument is passed through to InterfaceAddingCBP unchanged.
   */
  public RowsResultWithErrorsAdapter() {
    super(XrCouchbaseResult.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, ctClass);

    // Reads the target class's allRows field directly; if the class lacks it, compilation fails
    // with CannotCompileException.
    ctClass.addMethod(CtMethod.make("public int __xr__getSize() {" //
                                    + "  return this.allRows.size();" //
                                    + "}", ctClass));
    // Fully qualified because the injected source is compiled without imports for the Couchbase
    // JSON package.
    String jsonFQN = "com.couchbase.client.java.document.json.JsonObject";
    // Returns null for a null or empty errors() list. Otherwise each element is cast to JsonObject
    // and formatted; for example, code 3000 with msg "syntax error" gives "Code 3000: syntax
    // error". All messages go to the converter, and only its first exception is returned. Raw
    // types and an explicit Iterator are used because Javassist's compiler does not handle
    // generics.
    ctClass.addMethod(CtMethod.make("public RuntimeException __xr__getErrorsAsException() {" //
                                    + "  java.util.List er = errors();" //
                                    + "  if (er == null || er.isEmpty()) {" //
                                    + "    return null;" //
                                    + "  }" //
                                    + "  java.util.List errorMessages = new java.util.ArrayList(er.size());" //
                                    + "  for (java.util.Iterator iter = er.iterator(); iter.hasNext();) {" //
                                    + "   " + String.format("%s error = (%s) iter.next();", jsonFQN, jsonFQN) //
                                    + "    String errorMessage = String.format(\"Code %s: %s\", new Object[]{"
                                    + "error.get(\"code\"), error.get(\"msg\")});" //
                                    + "    errorMessages.add(errorMessage);" //
                                    + "  }" //
                                    + "  return (RuntimeException) " //
                                    + CouchbaseErrorToExceptionConverter.class.getName() + ".convertErrorsToExceptions(errorMessages, 2).get(0);" //
                                    + "}", ctClass));
  }

}
