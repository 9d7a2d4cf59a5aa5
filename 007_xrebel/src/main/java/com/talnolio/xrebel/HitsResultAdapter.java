/*
 * Makes a search-result class implement XrCouchbaseResult. Size is the length of the class's hits
 * list. Errors come back as the first exception converted from its errors() messages, or null when
 * there are none.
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
public class HitsResultAdapter extends InterfaceAddingCBP {

  public HitsResultAdapter() {
    super(XrCouchbaseResult.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, ctClass);

    // The body is compiled against the target's own hits field; if the class has no such field,
    // CtMethod.make throws CannotCompileException.
    ctClass.addMethod(CtMethod.make("public int __xr__getSize() {" //
                                    + "  return this.hits.size();" //
                                    + "}", ctClass));
    // The errors() list is passed to the converter unchanged, unlike the row-result adapters,
    // which format JSON errors first. Only the first converted exception is returned, cast to
    // RuntimeException.
    ctClass.addMethod(CtMethod.make("public RuntimeException __xr__getErrorsAsException() {" //
                                    + "  java.util.List errorMessages = errors();" //
                                    + "  if (errorMessages == null || errorMessages.isEmpty()) {" //
                                    + "    return null;" //
                                    + "  }" //
                                    + "  return (RuntimeException) " //
                                    + CouchbaseErrorToExceptionConverter.class.getName() + ".convertErrorsToExceptions(errorMessages, 2).get(0);" //
                                    + "}", ctClass));
  }

}
