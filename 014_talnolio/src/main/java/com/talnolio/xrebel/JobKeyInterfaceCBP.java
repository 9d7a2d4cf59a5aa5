/*
 * Injects String and Map accessors for a job's key and data map, then lets the parent attach the
 * interface. The accessors are added first so the class already has them when the interface is
 * declared. The same method-adding helper is reused by JobDetailKeyInterfaceCBP.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import java.util.Map;

public class JobKeyInterfaceCBP extends InterfaceAddingCBP {

  public JobKeyInterfaceCBP(String intf) {
    super(intf, true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass target) throws NotFoundException, CannotCompileException {
    addJobKeyMethods(target);
    super.addInterface(pool, target);
  }

  /**
   * The target must declare getKey and getJobDataMap, or CtMethod.make throws
   * CannotCompileException. Each call adds methods with fixed names, so it should run once per
   * class.
   */
  static void addJobKeyMethods(CtClass target) throws CannotCompileException {
    // String.valueOf turns a null key into the text "null".
    target.addMethod(CtMethod.make("public " + String.class.getName() + " __getXrKey() {" +
      "return String.valueOf(this.getKey());" +
      "}", target));

    // Unlike __getXrKey, this returns a real null when the key is null, avoiding a
    // NullPointerException from getName.
    target.addMethod(CtMethod.make("public " + String.class.getName() + " __getXrName() {" +
      "return this.getKey() != null ? this.getKey().getName() : null;" +
      "}", target));

    target.addMethod(CtMethod.make("public " + Map.class.getName() + " __getXrJobDataMap() {" +
      "return this.getJobDataMap();" +
      "}", target));
  }
}
