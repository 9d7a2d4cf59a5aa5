/*
 * Makes a search query class implement XrCouchbaseSearchQuery. The added getters call methods
 * whose names are supplied at construction, so the same adapter can target classes with different
 * getter names.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseSearchQuery;

/**
 * Adds getter for Couchbase search query.
 */
public class SearchQueryAdapter extends InterfaceAddingCBP {

  private final String contentGetter;

  private final String indexNameGetter;

  public SearchQueryAdapter(String contentGetter, String indexNameGetter) {
    super(XrCouchbaseSearchQuery.class.getName(), true);
    this.contentGetter = contentGetter;
    this.indexNameGetter = indexNameGetter;
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, ctClass);

    // contentGetter is spliced in as the name of a no-argument method. Its result is stringified,
    // or null is returned when it is null. A name the class does not have makes CtMethod.make
    // throw CannotCompileException.
    ctClass.addMethod(CtMethod.make("public String __xr__getContent() {" + "  Object json = " + contentGetter + "();" //
                                    + "  if (json == null) { " //
                                    + "    return null;" //
                                    + "  }" //
                                    + "  return json.toString();" //
                                    + "}", ctClass));
    // The method named by indexNameGetter must return a value assignable to String for this body
    // to compile.
    ctClass.addMethod(CtMethod.make("public String __xr__getIndexName() {" //
                                    + "  return "
                                    + indexNameGetter + "();" //
                                    + "}", ctClass));
  }

}
