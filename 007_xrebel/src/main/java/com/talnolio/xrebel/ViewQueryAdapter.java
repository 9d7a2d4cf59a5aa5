/*
 * Makes a view query class implement XrCouchbaseViewQuery. It adds a getter returning a view type
 * fixed at construction, and a getter that turns the class's params array into a map.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseViewQuery;

/**
 * Adds getters for Couchbase view query.
 */
public class ViewQueryAdapter extends InterfaceAddingCBP {

  private final String viewType;

  public ViewQueryAdapter(String viewType) {
    super(XrCouchbaseViewQuery.class.getName(), true);
    this.viewType = viewType;
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, ctClass);

    // viewType is placed verbatim between quotes in the generated source, so the method returns
    // the constructor argument as a constant.
    ctClass.addMethod(CtMethod.make("public String __xr__getViewType() {" //
                                    + "  return \"" + viewType + "\";" //
                                    + "}", ctClass));
    // Reads the class's params field as alternating keys and values, and pairs with a null key or
    // value are skipped. Because length / 2 rounds down, an odd trailing element is ignored; for
    // example, {"limit","10","skip",null,"x"} gives {limit=10}.
    ctClass.addMethod(CtMethod.make("public java.util.Map __xr__getParams() {" //
                                    + "  java.util.Map keyValues = new java.util.HashMap();" //
                                    + "  for (int i = 0; i < params.length / 2; i++) {" //
                                    + "     if (params[i * 2] != null && params[i * 2 + 1] != null) {" //
                                    + "      keyValues.put(params[i * 2], params[i * 2 + 1]);" //
                                    + "    }" //
                                    + "  }" //
                                    + "  return keyValues;" //
                                    + "}", ctClass));
  }

}
