/*
 * Patches a Couchbase search result class to implement XrCouchbaseResult, taking its size from the
 * totalHits field and its errors from a method that has none to report.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseResult;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class CouchbaseSearchResultCBP extends InterfaceAddingCBP {

  public CouchbaseSearchResultCBP() {
    super(XrCouchbaseResult.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass clazz) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, clazz);

    clazz.addMethod(CtMethod.make("public int __xr__getSize() {" +
        "  return (int) this.totalHits;" +
        "}", clazz));

    // Always returns null, so a result of this type never reports an error through this method.
    clazz.addMethod(CtMethod.make("public RuntimeException __xr__getErrorsAsException() {" +
        "  return null;" +
        "}", clazz));
  }
}
