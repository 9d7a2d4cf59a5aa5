/*
 * Gives a trigger class the key, name and job-data-map accessors shared with job details, plus one
 * for the job key, before attaching the interface named at construction.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

public class TriggerKeyAccessors extends InterfaceAddingCBP {

  public TriggerKeyAccessors(String name) {
    super(name, true);
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass implementingClass) throws NotFoundException, CannotCompileException {
    JobDetailAccessors.addAccessors(implementingClass);

    // String.valueOf turns a null job key into the string "null" instead of returning null.
    implementingClass.addMethod(CtMethod.make("" +
      "public " + String.class.getName() + " __getXrJobKey() {" +
        "return String.valueOf(this.getJobKey());" +
      "}", implementingClass)
    );

    super.addInterface(classPool, implementingClass);
  }
}
