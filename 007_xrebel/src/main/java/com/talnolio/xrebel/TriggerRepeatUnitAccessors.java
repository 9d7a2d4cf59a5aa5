/*
 * Adds an accessor returning the trigger's repeat interval unit as a string, then attaches the
 * interface named at construction.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

public class TriggerRepeatUnitAccessors extends InterfaceAddingCBP {

  public TriggerRepeatUnitAccessors(String name) {
    super(name, true);
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass implementingClass) throws NotFoundException, CannotCompileException {
    // String.valueOf gives the unit's text form, and a null unit becomes the string "null". The
    // call is unqualified, so it resolves against the transformed class.
    implementingClass.addMethod(CtMethod.make("public String __getXrRepeatIntervalUnit() {" +
    		"return String.valueOf(getRepeatIntervalUnit());" +
    		"}", implementingClass));
    
    super.addInterface(classPool, implementingClass);
  }
}
