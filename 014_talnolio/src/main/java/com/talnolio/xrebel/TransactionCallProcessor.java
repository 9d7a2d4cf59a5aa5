/*
 * Wraps begin, commit and rollback declared by the processed class. Each call is reported to
 * ORMCollector.registerJPAOrHibernateCall with no entity id and, when that returned true, closed
 * by doneCall in a finally block. Whether the call counts as JPA comes from
 * jpaBootstrapExpression, which is chosen per class from the Hibernate version and whether a
 * session field exists.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.orm.sdk.ORMCollector;
import com.talnolio.xrebel.JavassistNames;

import java.util.Arrays;
import java.util.HashSet;

public class TransactionCallProcessor extends JavassistClassBytecodeProcessor {
  private static final HashSet<String> transactionMethodNames = new HashSet<String>(Arrays.asList("begin", "commit", "rollback"));

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    final boolean isHibernate52OrLater = HibernateVersionDetector.isHibernate52OrLater(pool);

    for (CtMethod method : cc.getDeclaredMethods()) {
      if (transactionMethodNames.contains(method.getName())) {
        instrumentMethod(cc, method, isHibernate52OrLater);
      }
    }
  }

  private String jpaBootstrapExpression(CtClass cc, boolean isHibernate52OrLater) {
    // The default is true, so before 5.2, or when there is no session field, every call is
    // registered as JPA.
    String jpaBootstrapExpression = "true";

    if (isHibernate52OrLater) {
      try {
        // only usable when the class has a session field
        cc.getField("session");

        jpaBootstrapExpression = "this.session.getFactory().getSessionFactoryOptions().isJpaBootstrap()";
      } catch (NotFoundException e) {
        // ignore
      }
    }

    return jpaBootstrapExpression;
  }

  private void instrumentMethod(CtClass cc, CtMethod method, boolean isHibernate52OrLater) throws CannotCompileException, NotFoundException {
    CtMethod noConflict = JavassistNames.copyMethod(method);

    String jpaBootstrapExpression = jpaBootstrapExpression(cc, isHibernate52OrLater);

    // isJpaBootstrap is computed on each call, so with 5.2 or later it reflects the session
    // factory's options at that moment.
    method.setBody("{" +
        "  boolean outer = false;" +
        "  try {" +
        "    boolean isJpaBootstrap = " + jpaBootstrapExpression + ";" +
        "    outer = " + inject(ORMCollector.class) + ".registerJPAOrHibernateCall(isJpaBootstrap, $0, \"" + cc.getName() + "\", \"" + method.getName() + "\", $args, null);" +
        "    " + noConflict.getName() + "($$);" +
        "  } finally {" +
        "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
        "  }" +
        "}"
    );
  }
}
