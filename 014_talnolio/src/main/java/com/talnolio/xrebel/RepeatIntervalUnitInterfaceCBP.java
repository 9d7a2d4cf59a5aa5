/*
 * The target must declare getRepeatIntervalUnit, or adding the method fails. String.valueOf makes
 * a null unit come back as "null". The method exists before the parent adds the interface.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * Adds a String-returning accessor for the repeat interval unit before adding the interface.
 */
public class RepeatIntervalUnitInterfaceCBP extends InterfaceAddingCBP {
  public RepeatIntervalUnitInterfaceCBP(String intf) {
    super(intf, true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass target) throws NotFoundException, CannotCompileException {
    target.addMethod(CtMethod.make("public String __getXrRepeatIntervalUnit() {" +
      "return String.valueOf(getRepeatIntervalUnit());" +
      "}", target));
    super.addInterface(pool, target);
  }
}
