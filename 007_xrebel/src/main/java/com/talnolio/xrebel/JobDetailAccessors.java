/*
 * Adds three generated accessor methods to a job-detail class and then lets the base processor
 * attach the interface named in the constructor. The static helper is shared with the trigger-key
 * processor, so both kinds of class gain the same key, name and data-map accessors.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

import java.util.Map;

public class JobDetailAccessors extends InterfaceAddingCBP {

  public JobDetailAccessors(String name) {
    super(name, true);
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass implementingClass) throws NotFoundException, CannotCompileException {
    addAccessors(implementingClass);
    super.addInterface(classPool, implementingClass);
  }

  /**
   * The methods are compiled against the target class, so getKey() and getJobDataMap() must exist
   * there. A null key gives the string "null" from __getXrKey but a real null from __getXrName.
   */
  static void addAccessors(CtClass implementingClass) throws CannotCompileException {
    implementingClass.addMethod(CtMethod.make("" +
      "public " + String.class.getName() + " __getXrKey() {" +
        "return String.valueOf(this.getKey());" +
      "}", implementingClass)
    );

    implementingClass.addMethod(CtMethod.make("" +
      "public " + String.class.getName() + " __getXrName() {" +
        "return this.getKey() != null ? this.getKey().getName() : null;" +
      "}", implementingClass)
    );

    implementingClass.addMethod(CtMethod.make("" +
      "public " + Map.class.getName() + " __getXrJobDataMap() {" +
        "return this.getJobDataMap();" +
      "}", implementingClass)
    );
  }
}
