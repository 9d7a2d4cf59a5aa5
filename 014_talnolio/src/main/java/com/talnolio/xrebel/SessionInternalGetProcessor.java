/*
 * Before Hibernate 5.2, wraps internalGetSession so that every session it returns is first passed
 * to XrSessionMetadata.setSessionJPA. OrmSessionCallProcessor reads that mark through isSessionJPA
 * on those versions. On 5.2 or later the class is left unchanged.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.orm.sdk.XrSessionMetadata;
import com.talnolio.xrebel.JavassistNames;

public class SessionInternalGetProcessor extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // make org.hibernate classes resolvable in the injected code
    pool.importPackage("org.hibernate");

    if (!HibernateVersionDetector.isHibernate52OrLater(pool)) {
      instrumentInternalGetSession(cc, pool);
    }
  }

  private void instrumentInternalGetSession(CtClass cc, ClassPool pool) {
    try {
      CtMethod method = cc.getDeclaredMethod("internalGetSession");
      CtMethod noConflict = JavassistNames.copyMethod(method);
      // The copy's result is held as an Object and cast back with $r, the method's return type. A
      // missing method is ignored, and a compile failure is printed and otherwise ignored.
      method.setBody("{\n" +
          "  Object wrappedSession = " + noConflict.getName() + "($$);\n" +
          inject(XrSessionMetadata.class) + ".setSessionJPA(wrappedSession);" +
          "  return ($r) wrappedSession;\n" +
          "}\n");
    } catch (NotFoundException e) {
      // ignore
    } catch (CannotCompileException e) {
      e.printStackTrace();
    }
  }

}
