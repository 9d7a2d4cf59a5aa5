/*
 * Patches a Couchbase search query class to implement XrCouchbaseSearchQuery, exposing its content
 * and index name. The names of the accessors to call are supplied at construction, so one
 * processor fits classes that name these accessors differently.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseSearchQuery;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class CouchbaseSearchQueryCBP extends InterfaceAddingCBP {

  private final String contentMethod;
  private final String indexNameMethod;

  /**
   * Both strings are spliced into Javassist source as method names. They must name no-argument
   * methods on the patched class, and the second must return a String.
   */
  public CouchbaseSearchQueryCBP(String contentMethod, String indexNameMethod) {
    super(XrCouchbaseSearchQuery.class.getName(), true);
    this.contentMethod = contentMethod;
    this.indexNameMethod = indexNameMethod;
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass clazz) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, clazz);

    // The content accessor may return any object, and its toString() is used. A null content stays
    // null.
    clazz.addMethod(CtMethod.make("public String __xr__getContent() {" +
        "  Object json = " + contentMethod + "();" +
        "  if (json == null) {" +
        "     return null;" +
        "  }" +
        "  return json.toString();" +
        "}", clazz));

    clazz.addMethod(CtMethod.make("public String __xr__getIndexName() {" +
        "  return " + indexNameMethod + "();" +
        "}", clazz));
  }
}
