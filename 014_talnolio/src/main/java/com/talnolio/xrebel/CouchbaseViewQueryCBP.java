/*
 * Patches a Couchbase view query class to implement XrCouchbaseViewQuery. It reports a fixed view
 * type given at construction and the query's params array as a map.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseViewQuery;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class CouchbaseViewQueryCBP extends InterfaceAddingCBP {

  private final String viewType;

  public CouchbaseViewQueryCBP(String viewType) {
    super(XrCouchbaseViewQuery.class.getName(), true);
    this.viewType = viewType;
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass clazz) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, clazz);

    // viewType is embedded as a Java string literal, so a quote or backslash in it would break
    // compilation.
    clazz.addMethod(CtMethod.make("public String __xr__getViewType() {" +
        "  return \"" + viewType + "\";" +
        "}", clazz));

    // Reads params as alternating keys and values: entries 0 and 1 form the first pair, and 2 and
    // 3 the next. An odd trailing entry is ignored, as is any pair with a null side. For [limit,
    // 10, skip, null], the map holds only limit=10.
    clazz.addMethod(CtMethod.make("public java.util.Map __xr__getParams() {" +
        "  java.util.Map keyValues = new java.util.HashMap();" +
        "  for (int i = 0; i < params.length / 2; i++) { " +
        "     if (params[i * 2] != null && params[i * 2 + 1] != null) {" +
        "      keyValues.put(params[i * 2], params[i * 2 + 1]);" +
        "    }" +
        "  }" +
        "  return keyValues;" +
        "}", clazz));
  }
}
