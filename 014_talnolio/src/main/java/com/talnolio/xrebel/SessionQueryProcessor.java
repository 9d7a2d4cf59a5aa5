/*
 * Makes a query class implement XrORMParamGetter by adding __xr__getId and __xr__getQueryParams,
 * then rewrites its uniqueResult methods to report each call. __xr__getQueryParams snapshots
 * named, named-list and positional parameters, pairing each value with an identifier from
 * __xr__getId. The rewritten uniqueResult passes that snapshot to registerHQLQuery when the
 * receiver is a QueryImpl from the same package. Otherwise it reports a plain Hibernate call. Both
 * helper methods are added before the rewrite, because the new body calls __xr__getQueryParams.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.orm.sdk.ORMCollector;
import com.talnolio.xrebel.orm.sdk.XrORMParamGetter;
import com.talnolio.xrebel.orm.sdk.XrORMQueryParams;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.Arrays;
import java.util.HashSet;

public class SessionQueryProcessor extends JavassistClassBytecodeProcessor {
    private static final HashSet<String> targetMethods = new HashSet<String>(
            Arrays.asList("uniqueResult"));

    /**
     * When true, __xr__getId tries to resolve entity identifiers through the session; when false
     * it always returns null.
     */
    private final boolean oldHibernate;

    public SessionQueryProcessor(boolean oldHibernate) {
        this.oldHibernate = oldHibernate;
    }

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass clazz)
            throws CannotCompileException, NotFoundException {
        clazz.addInterface(pool.get(XrORMParamGetter.class.getName()));

        // The resolved name is spliced into the casts of __xr__getQueryParams, so it must match
        // the actual class of the parameter map values.
        String typedValue = JavassistNames.dotJoin("org.hibernate", "engine.spi.TypedValue");
        try {
            pool.get(typedValue);
        } catch (NotFoundException e) {
            // fall back to the TypedValue outside the spi package
            typedValue = JavassistNames.dotJoin("org.hibernate", "engine.TypedValue");
        }

        // the generated code refers to java.util types by their simple names
        pool.importPackage("java.util");
        try {
            // On old Hibernate the body returns null for null and for any value whose class name
            // starts with java., such as a Long. Otherwise it asks the session's entity persister
            // for the identifier, returning null on any Throwable. The body relies on a session
            // field reachable from this class; if it does not compile, the catch adds a body that
            // just returns null.
            clazz.addMethod(CtMethod.make("public Object __xr__getId(Object o) {" +
                (oldHibernate ?
                  "  if (o == null) {" +
                  "    return null;" +
                  "  }" +
                  "  if (o.getClass().getName().startsWith(\"java.\")) {" +
                  "    return null;" +
                  "  }" +
                  "  try {" +
                  "    return session.getEntityPersister(session.guessEntityName(o), o).getIdentifier(o, session);" +
                  "  } catch (Throwable e) {}"
                  : "") +
                  "  return null;" +
                  "}", clazz));
          } catch (CannotCompileException e1) {
            // The signature is the same, so the generated __xr__getQueryParams compiles either
            // way.
            clazz.addMethod(CtMethod.make("public Object __xr__getId(Object o) {" +
                "  return null;" +
                "}", clazz));
          }
          // Builds three collections with raw types and explicit casts, since Javassist's compiler
          // does not support generics. named maps each key to a Pair of value and id, and
          // namedLists maps keys whose value is a Collection to a list of Pairs. positionalParams
          // holds Pairs in getValues order, and a named-list entry that is not a Collection goes
          // into named. Example: :id = 5 and list :ids = [1, 2] give named {id -> (5, null)} and
          // namedLists {ids -> [(1, null), (2, null)]}.
          clazz.addMethod(CtMethod.make("public " + XrORMQueryParams.class.getName() + " __xr__getQueryParams() {" +
                  "  Map named = new HashMap();" +
                  "  Map namedLists = new HashMap();" +
                  "  Iterator iter = getNamedParams().entrySet().iterator();" +
                  "  while (iter.hasNext()) {" +
                  "    java.util.Map.Entry entry = (java.util.Map.Entry)iter.next();" +
                  "    Object value = ((" + typedValue + ")entry.getValue()).getValue();" +
                  "    named.put(entry.getKey(), new " + Pair.class.getName() + "(value, __xr__getId(value)));" +
                  "  }" +
                  "  iter = getNamedParameterLists().entrySet().iterator();" +
                  "  while (iter.hasNext()) {" +
                  "    java.util.Map.Entry entry = (java.util.Map.Entry)iter.next();" +
                  "    Object value = ((" + typedValue + ")entry.getValue()).getValue();" +
                  "    if (value instanceof Collection) {" +
                  "        Collection col = (Collection)value;" +
                  "       List list = new ArrayList(col.size());" +
                  "       Iterator colIter = col.iterator();" +
                  "       while (colIter.hasNext()) {" +
                  "         Object element = colIter.next();" +
                  "          list.add(new " + Pair.class.getName() + "(element, __xr__getId(element)));" +
                  "       }" +
                  "       namedLists.put(entry.getKey(), list);" +
                  "     } else {" +
                  "      named.put(entry.getKey(), new " + Pair.class.getName() + "(value, __xr__getId(value)));" +
                  "    }" +
                  "  }" +
                  "  List positionalParams = new ArrayList();" +
                  "   iter = getValues().iterator();" +
                  "  while (iter.hasNext()) {" +
                  "    Object value = iter.next();" +
                  "     positionalParams.add(new " + Pair.class.getName() + "(value, __xr__getId(value)));" +
                  "  }" +
                  "  return new " + XrORMQueryParams.class.getName() + "(positionalParams, named, namedLists);" +
                  "}", clazz));

        for (CtMethod method : clazz.getDeclaredMethods()) {
            if (targetMethods.contains(method.getName())) {
                instrumentQuery(clazz, method);
            }
        }
    }

    private void instrumentQuery(CtClass clazz, CtMethod method) throws NotFoundException, CannotCompileException {
        // The QueryImpl name is built from the processed class's package, so the instanceof test
        // matches only that package's QueryImpl; the processed class itself need not be one.
        String queryClassName = clazz.getPackageName() + ".QueryImpl";
        CtMethod originalMethod = JavassistNames.copyMethod(method);
        // Both branches return the delegate's value. A QueryImpl receiver sends the query text and
        // parameter snapshot to registerHQLQuery; any other receiver sends itself and its boxed
        // arguments to registerHibernateCall.
        method.setBody("{  boolean outer = false;  " +
                "try {  " +
                "  if ($0 instanceof " + queryClassName + ") {" +
                "      outer = " + inject(ORMCollector.class) + ".registerHQLQuery($0.getQueryString(), \"" + clazz.getName() + "\", \"" + method.getName() + "\", __xr__getQueryParams());" +
                "      return " + originalMethod.getName() + "($$);" +
                "    } else {" +
                "      outer = " + inject(ORMCollector.class) + ".registerHibernateCall($0, \"" + clazz.getName() + "\", \"" + method.getName() + "\", $args, null);" +
                "      return " + originalMethod.getName() + "($$);" +
                "    }" +
                "  } finally {" +
                "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
                "  }" +
                "}");
    }
}
