/*
 * Makes a Hibernate query class implement XrORMParamGetter and wraps its uniqueResult methods so
 * the ORM collector gets the query together with its parameters. process first picks the
 * TypedValue class the pool can load and imports java.util for the injected source. It then adds
 * __xr__getId, then __xr__getQueryParams, which calls it, and wraps last, because the wrapper
 * source calls __xr__getQueryParams. The wrapper registers an HQL query when the receiver is the
 * QueryImpl of the same package, and a plain Hibernate call otherwise.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.orm.sdk.ORMCollector;
import com.talnolio.xrebel.orm.sdk.XrORMParamGetter;
import com.talnolio.xrebel.orm.sdk.XrORMQueryParams;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.Arrays;
import java.util.HashSet;

public class HibernateQueryParamsInjector extends AbstractBytecodeTransformer {

  /**
   * Set by the caller. When true, __xr__getId is built to look up entity identifiers through the
   * session; otherwise it returns null.
   */
  private final boolean oldHibernate;

  public HibernateQueryParamsInjector(boolean oldHibernate) {
    this.oldHibernate = oldHibernate;
  }

  private static final HashSet<String> wrappedMethodNames = new HashSet<String>(Arrays.asList(
    "uniqueResult"
  ));

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
    clazz.addInterface(classPool.get(XrORMParamGetter.class.getName()));

    // The spi package name is tried first, and the engine package is used when the pool can't load
    // it, because the injected casts need the class that exists.
    String typedValueClass = JavassistNames.dotJoin("org.hibernate", "engine.spi.TypedValue");
    try {
      classPool.get(typedValueClass);
    } catch (NotFoundException e) {
      typedValueClass = JavassistNames.dotJoin("org.hibernate", "engine.TypedValue");
    }
    classPool.importPackage("java.util");

    try {
      // With oldHibernate, null gives null, as does any object whose class name starts with java.,
      // e.g. an Integer parameter. Other objects get their identifier from the session's entity
      // persister, and any Throwable also gives null. If that source fails to compile, for
      // instance when the class has no session field, the fallback below returns null for every
      // input.
      clazz.addMethod(CtMethod.make("public Object __xr__getId(Object o) {" +
      (oldHibernate? "  if (o == null) {" +
        "    return null;" +
        "  }" +
        "  if (o.getClass().getName().startsWith(\"java.\")) {" + // skip classes of the standard library
        "    return null;" +
        "  }" +
        "  try {" +
        "    return session.getEntityPersister(session.guessEntityName(o), o).getIdentifier(o, session);" +
        "  } catch (Throwable e) {}" : "") +
        "  return null;" +
        "}",
        clazz));
    } catch (CannotCompileException e) {
      // fallback method which always returns null
      clazz.addMethod(CtMethod.make("public Object __xr__getId(Object o) {" +
        "  return null;" +
        "}",
        clazz));
    }

    // Named parameters go into named as key to Pair(value, id). Named-list parameters whose value
    // is a Collection become lists of Pairs in namedLists, and the others join named. Positional
    // values form a list in order. E.g. a list parameter ids bound to [1, 2] gives namedLists
    // {ids: [Pair(1, id), Pair(2, id)]}.
    clazz.addMethod(CtMethod.make("public " + XrORMQueryParams.class.getName() + " __xr__getQueryParams() {" +
      "  Map named = new HashMap();" +
      "  Map namedLists = new HashMap();" +
      "  Iterator iter = getNamedParams().entrySet().iterator();" +
      "  while (iter.hasNext()) {" +
      "    java.util.Map.Entry entry = (java.util.Map.Entry)iter.next();" +
      "    Object value = ((" + typedValueClass + ")entry.getValue()).getValue();" +
      "    named.put(entry.getKey(), new " + Pair.class.getName() + "(value, __xr__getId(value)));" +
      "  }" +
      "  iter = getNamedParameterLists().entrySet().iterator();" +
      "  while (iter.hasNext()) {" +
      "    java.util.Map.Entry entry = (java.util.Map.Entry)iter.next();" +
      "    Object value = ((" + typedValueClass + ")entry.getValue()).getValue();" +
      "    if (value instanceof Collection) { " +
      "       Collection col = (Collection)value;" +
      "       List list = new ArrayList(col.size());" +
      "       Iterator colIter = col.iterator();" +
      "       while (colIter.hasNext()) {" +
      "         Object element = colIter.next(); " +
      "         list.add(new " + Pair.class.getName() + "(element, __xr__getId(element)));" +
      "       }" +
      "       namedLists.put(entry.getKey(), list); " +
      "    } else {" +
      "      named.put(entry.getKey(), new " + Pair.class.getName() + "(value, __xr__getId(value)));" +
      "    }" +
      "  }" +
      "  List positionalParams = new ArrayList(); " +
      "  iter = getValues().iterator();" +
      "  while (iter.hasNext()) {" +
      "    Object value = iter.next(); " +
      "    positionalParams.add(new " + Pair.class.getName() + "(value, __xr__getId(value)));" +
      "  }" +
      "  return new " + XrORMQueryParams.class.getName() + "(positionalParams, named, namedLists);" +
      "}", clazz));

    for (CtMethod method : clazz.getDeclaredMethods()) {
      if (wrappedMethodNames.contains(method.getName())) {
        wrapQueryMethod(clazz, method);
      }
    }
  }

  private void wrapQueryMethod(CtClass clazz, CtMethod method) throws NotFoundException, CannotCompileException {
    // Built from this class's package, so the instanceof test looks for the QueryImpl that sits
    // beside it.
    String queryImplClass = clazz.getPackageName() + ".QueryImpl";

    CtMethod callOrig = JavassistNames.copyMethod(method);
    method.setBody("{" +
      "  boolean outer = false;" +
      "  try {" +
      "    if ($0 instanceof " + queryImplClass + ") {" +
      "      outer = " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) +
      ".registerHQLQuery($0.getQueryString(), \"" + clazz.getName() + "\", \"" + method.getName() + "\", __xr__getQueryParams());" +
      "      return " + callOrig.getName() + "($$);" +
      "    } else {" +
      "      outer = " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) +
      ".registerHibernateCall($0, \"" + clazz.getName() + "\", \"" + method.getName() + "\", " + "$args" + ", null);" +
      "      return " + callOrig.getName() + "($$);" +
      "    }" +
      "  } finally {" +
      "    if (outer) { " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) + ".doneCall(); }" +
      "  }" +
      "}");
  }

}
