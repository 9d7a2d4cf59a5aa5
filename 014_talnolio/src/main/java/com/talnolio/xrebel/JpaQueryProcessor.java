/*
 * Instruments JPA and Hibernate query execution methods in two passes: it rewrites target methods
 * the class declares, then adds overrides for target methods that only its superclass declares.
 * In-place rewrites always report through registerHibernateCall. Overrides choose at run time
 * between registerJPAQuery, which gets the query text and collected parameters, and
 * registerHibernateCall, which gets the receiver and raw arguments. Void targets get a delegate
 * call that returns no value, and every registration is paired with doneCall in a finally block.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.SignatureAttribute;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.orm.sdk.ORMCollector;
import com.talnolio.xrebel.orm.sdk.XrORMQueryParams;
import com.talnolio.xrebel.JavassistNames;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class JpaQueryProcessor extends JavassistClassBytecodeProcessor {
    /**
     * Covers JPA's getResultList and getSingleResult alongside the Hibernate execution names.
     */
    private static final HashSet<String> targetMethods = new HashSet<String>(
            Arrays.asList("list", "uniqueResult", "scroll", "iterate",
                          "executeUpdate", "getResultList", "getSingleResult", 
                          "internalExecuteUpdate", "executeUpdate"));

    public JpaQueryProcessor() {
    }

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass clazz)
            throws CannotCompileException, NotFoundException {
        CtClass queryClass = clazz.getSuperclass();
        // Gives the generated override bodies a __xr__getQueryParams to call. Exceptions from
        // adding it are ignored.
        try { queryClass.addMethod(CtMethod.make("public " + XrORMQueryParams.class.getName() + " __xr__getQueryParams() { return null; }", queryClass)); } catch (Exception e) {}

        boolean returnProducer = HibernateVersionDetector.isHibernate52OrLater(pool);

        // A name rewritten here is skipped in the superclass pass, even if other overloads of that
        // name exist only in the superclass.
        Set<String> instrumented = new HashSet<String>();
        // methods declared in the class itself are instrumented in place; the rest get an override of the superclass method
        for (CtMethod method : clazz.getDeclaredMethods()) {
            if (targetMethods.contains(method.getName())) {
                instrumentJpaCall(clazz, method);
                instrumented.add(method.getName());
            }
        }
        for (CtMethod method : queryClass.getDeclaredMethods()) {
            if (targetMethods.contains(method.getName()) && !instrumented.contains(method.getName())) {
                addJpaOverride(clazz, method, returnProducer);
            }
        }
    }

    private void instrumentJpaCall(CtClass clazz, CtMethod method) throws NotFoundException, CannotCompileException {
        CtMethod originalMethod = JavassistNames.copyMethod(method);
        String callOriginalMethod;
        // Void targets get the delegate call as a statement plus a bare return; all others return
        // its value.
        if (CtClass.voidType == method.getReturnType()) {
            callOriginalMethod = originalMethod.getName() + "($$); return;";
        } else {
            callOriginalMethod = "return " + originalMethod.getName() + "($$);";
        }
        method.setBody("{  boolean outer = false;  " +
                "try {    outer = " + inject(ORMCollector.class) + ".registerHibernateCall($0, \"" + clazz.getName() + "\", \"" + method.getName() + "\", $args, null);" + callOriginalMethod +
                "  } finally {    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }  }}");
    }

    private void addJpaOverride(CtClass clazz, CtMethod abstractQueryMethod, boolean returnProducer) throws NotFoundException, CannotCompileException {
        CtClass resultType = abstractQueryMethod.getReturnType();
        CtClass[] paramTypes = abstractQueryMethod.getParameterTypes();
        CtClass[] exceptionTypes = abstractQueryMethod.getExceptionTypes();
        String methodName = abstractQueryMethod.getName();
        String callOriginalMethod;
        // Uses the same void split as instrumentJpaCall, except that the delegate is the
        // superclass method reached through super.
        if (CtClass.voidType == resultType) {
          callOriginalMethod = "super." + methodName + "($$); return;";
        } else {
          callOriginalMethod = "return super." + methodName + "($$);";
        }
        // only call getProducer() when the class has it
        try {
          SignatureAttribute.ClassType producerType = new SignatureAttribute.ClassType(JavassistNames.dotJoin("org.hibernate", "query.QueryProducer"));
          clazz.getMethod("getProducer", new SignatureAttribute.MethodSignature(null, null, producerType, null).encode());
        } catch (NotFoundException e) {
          returnProducer = false;
        }
        // Example: on 5.2 or later with getProducer present, the override evaluates the options
        // chain on every call. Otherwise the literal false sends every call to the
        // registerHibernateCall branch.
        String isJpa = returnProducer ?
          " getProducer().getFactory().getSessionFactoryOptions().isJpaBootstrap()" : "false";

        // isJpaBootsrap is computed before the try, so an exception from the getProducer chain
        // propagates without reaching the finally. Once inside the try, outer guards doneCall as
        // it does in the rewrites.
        clazz.addMethod(CtNewMethod.make(resultType, methodName, paramTypes, exceptionTypes, "{\n" +
                "  boolean outer = false;" +
                "  boolean isJpaBootsrap = " + isJpa + ";" +
                "  try {" +
                "    if (isJpaBootsrap){\n" +
                "      outer = " + inject(ORMCollector.class) + ".registerJPAQuery($0.getQueryString(), \"" + clazz.getName() +
                "\", \"" + methodName + "\", __xr__getQueryParams());" +
                "    } else {\n" +
                "      outer = " + inject(ORMCollector.class) + ".registerHibernateCall($0, \"" + clazz.getName() +
                "\", \"" + methodName + "\", $args, null);" +
                "    }"+ callOriginalMethod +
                "  } finally {" +
                "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
                "  }" +
                "}\n", clazz));
      }

}
