/*
 * Makes a search-result class that carries only a hit total implement XrCouchbaseResult.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseResult;

/**
 * Adds to Couchbase results convenience functions XR needs.
 */
public class TotalHitsResultAdapter extends InterfaceAddingCBP {

  public TotalHitsResultAdapter() {
    super(XrCouchbaseResult.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, ctClass);

    // Size is the class's totalHits field, cast to int.
    ctClass.addMethod(CtMethod.make("public int __xr__getSize() {" //
                                    + "  return (int) this.totalHits;" //
                                    + "}", ctClass));
    // Errors are never reported for these results; callers always get null.
    ctClass.addMethod(CtMethod.make("public RuntimeException __xr__getErrorsAsException() {" //
                                    + "  return null;" //
                                    + "}", ctClass));
  }

}
