/*
 * Instruments HQL query execution methods so that each run is registered with ORMCollector
 * together with its query string and parameters. process first adds a stub __xr__getQueryParams
 * returning null to the superclass. It then rewrites target methods the class declares itself, and
 * finally adds overrides for target methods that only the superclass declares. Overrides report
 * through registerJPAOrHQLQuery, using a flag read at run time on Hibernate 5.2 or later and the
 * literal false otherwise.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.orm.sdk.ORMCollector;
import com.talnolio.xrebel.orm.sdk.XrORMQueryParams;
import com.talnolio.xrebel.JavassistNames;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class HqlQueryProcessor extends JavassistClassBytecodeProcessor {
    private static final HashSet<String> targetMethods = new HashSet<String>(
            Arrays.asList("list", "uniqueResult", "scroll", "iterate", "executeUpdate", "stream"));

    public HqlQueryProcessor() {
    }

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass clazz)
            throws CannotCompileException, NotFoundException {
        CtClass queryClass = clazz.getSuperclass();
        // The stub gives the generated bodies a __xr__getQueryParams to call even when nothing
        // supplies real parameters. Any exception from adding it, such as a duplicate member, is
        // ignored and processing continues.
        try { queryClass.addMethod(CtMethod.make("public " + XrORMQueryParams.class.getName() + " __xr__getQueryParams() { return null; }", queryClass)); } catch (Exception e) {}

        // Decided once per processed class and passed to every override.
        boolean returnProducer = HibernateVersionDetector.isHibernate52OrLater(pool);

        // Collects the names rewritten in place so that the superclass pass skips them. Matching
        // is by name, so one declared overload suppresses overrides for every superclass overload
        // of that name.
        Set<String> instrumented = new HashSet<String>();
        // methods declared in the class itself are instrumented in place; the rest get an override of the superclass method
        for (CtMethod method : clazz.getDeclaredMethods()) {
            if (targetMethods.contains(method.getName())) {
                instrumentHqlQuery(clazz, method);
                instrumented.add(method.getName());
            }
        }
        for (CtMethod method : queryClass.getDeclaredMethods()) {
            if (targetMethods.contains(method.getName()) && !instrumented.contains(method.getName())) {
                addJpaHqlOverride(clazz, method, returnProducer);
            }
        }
    }

    private void instrumentHqlQuery(CtClass clazz, CtMethod method) throws NotFoundException, CannotCompileException {
        CtMethod originalMethod = JavassistNames.copyMethod(method);
        // The body returns the delegate's result. It reads the query text through
        // $0.getQueryString() and the parameters through __xr__getQueryParams(), which is the stub
        // unless something else supplies it.
        method.setBody("{  boolean outer = false;  " +
                "try {    outer = " + inject(ORMCollector.class) + ".registerHQLQuery($0.getQueryString(), \"" + clazz.getName() + "\", \"" + method.getName() + "\", __xr__getQueryParams());" +
                "    return " + originalMethod.getName() + "($$);" +
                "  } finally {    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }  }}");
    }

    private void addJpaHqlOverride(CtClass clazz, CtMethod abstractQueryMethod, boolean returnProducer) throws NotFoundException, CannotCompileException {
        CtClass resultType = abstractQueryMethod.getReturnType();
        CtClass[] paramTypes = abstractQueryMethod.getParameterTypes();
        CtClass[] exceptionTypes = abstractQueryMethod.getExceptionTypes();
        String methodName = abstractQueryMethod.getName();
        // On 5.2 or later the flag is read from the session factory options on every call;
        // otherwise the literal false is emitted.
        String isJpa = returnProducer ?
          " getProducer().getFactory().getSessionFactoryOptions().isJpaBootstrap()" : "false";
        // The override copies the superclass return type, parameters and declared exceptions, and
        // super.name($$) forwards all arguments. Because the bootstrap lookup sits inside the try,
        // an exception there or in registration leaves outer false, so doneCall is skipped.
        clazz.addMethod(CtNewMethod.make(resultType, methodName, paramTypes, exceptionTypes, "{" +
                "  boolean outer = false;" +
                "  try {" +
                "    boolean isJpaBootstrap = " + isJpa + ";" +
                "    outer = " + inject(ORMCollector.class) + ".registerJPAOrHQLQuery(isJpaBootstrap, $0.getQueryString(), \"" + clazz.getName() +
                "\", \"" + methodName + "\", __xr__getQueryParams());" +
                "    return super." + methodName + "($$);" +
                "  } finally {" +
                "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
                "  }" +
                "}", clazz));
      }

}
