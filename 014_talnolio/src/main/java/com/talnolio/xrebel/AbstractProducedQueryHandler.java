package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.orm.sdk.XrORMParamGetter;
import com.talnolio.xrebel.orm.sdk.XrORMQueryParams;
import com.talnolio.xrebel.util.tuple.Pair;

/**
 * The AbstractProducedQuery counterpart of SessionQueryProcessor (Hibernate 5.2 and later): adds
 * __xr__getId and __xr__getQueryParams, read through the query's JPA parameter API, so the query
 * processors that register the query get its bound values. Named parameters go under their name,
 * ordinal ones under their position ("1" is bound as "?1").
 */
public class AbstractProducedQueryHandler extends JavassistClassBytecodeProcessor {

  /**
   * When true, __xr__getId resolves entity identifiers through the query's session; when false it
   * always returns null.
   */
  private final boolean searchEntityId;

  public AbstractProducedQueryHandler(boolean searchEntityId) {
    this.searchEntityId = searchEntityId;
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // The class must implement XrORMParamGetter, so the query processors can call both added
    // methods through that interface.
    clazz.addInterface(pool.get(XrORMParamGetter.class.getName()));
    // Importing java.util lets the source strings use Map, HashMap, Iterator and the other
    // collection types unqualified; Javassist's compiler takes no generics, hence the raw types.
    pool.importPackage("java.util");

    try {
      // The source calls getProducer() on the class. If it cannot be compiled against this class,
      // the fallback below still supplies the interface method.
      clazz.addMethod(CtMethod.make("public Object __xr__getId(Object o) {" +
          (searchEntityId ?
            "  if (o == null) {" +
            "    return null;" +
            "  }" +
            "  if (o.getClass().getName().startsWith(\"java.\")) {" +
            "    return null;" +
            "  }" +
            "  try {" +
            "    return getProducer().getEntityPersister(getProducer().guessEntityName(o), o).getIdentifier(o, getProducer());" +
            "  } catch (Throwable e) {}"
            : "") +
          "  return null;" +
          "}", clazz));
    } catch (CannotCompileException e) {
      // The fallback never resolves ids, so every pair carries a null id.
      clazz.addMethod(CtMethod.make("public Object __xr__getId(Object o) {" +
          "  return null;" +
          "}", clazz));
    }

    // Unbound parameters are skipped. The key is the parameter's name, or else its position
    // (position 1 gives "1"). A Collection value goes into namedLists with one (element, id) pair
    // per element; any other value goes into named. The positional list is always empty.
    clazz.addMethod(CtMethod.make("public " + XrORMQueryParams.class.getName() + " __xr__getQueryParams() {" +
        "  Map named = new HashMap();" +
        "  Map namedLists = new HashMap();" +
        "  Iterator iter = getParameters().iterator();" +
        "  while (iter.hasNext()) {" +
        "    javax.persistence.Parameter p = (javax.persistence.Parameter) iter.next();" +
        "    if (!isBound(p)) {" +
        "      continue;" +
        "    }" +
        "    String key = p.getName() != null ? p.getName() : String.valueOf(p.getPosition());" +
        "    Object value = getParameterValue(p);" +
        "    if (value instanceof Collection) {" +
        "      Collection col = (Collection) value;" +
        "      List list = new ArrayList(col.size());" +
        "      Iterator colIter = col.iterator();" +
        "      while (colIter.hasNext()) {" +
        "        Object element = colIter.next();" +
        "        list.add(new " + Pair.class.getName() + "(element, __xr__getId(element)));" +
        "      }" +
        "      namedLists.put(key, list);" +
        "    } else {" +
        "      named.put(key, new " + Pair.class.getName() + "(value, __xr__getId(value)));" +
        "    }" +
        "  }" +
        "  return new " + XrORMQueryParams.class.getName() + "(new ArrayList(), named, namedLists);" +
        "}", clazz));
  }
}
