/*
 * Before attaching the interface, injects the key accessors shared with JobKeyInterfaceCBP plus
 * __getXrJobKey. Because the methods are added before super.addInterface, the class already
 * implements them when the interface is declared. The target must provide getKey, getJobDataMap
 * and getJobKey, or compilation fails. __getXrJobKey uses String.valueOf, so it yields "null" when
 * getJobKey returns null.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class JobDetailKeyInterfaceCBP extends InterfaceAddingCBP {

  public JobDetailKeyInterfaceCBP(String intf) {
    super(intf, true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass target) throws NotFoundException, CannotCompileException {
    JobKeyInterfaceCBP.addJobKeyMethods(target);

    target.addMethod(CtMethod.make("public " + String.class.getName() + " __getXrJobKey() {" +
      "return String.valueOf(this.getJobKey());" +
      "}", target));

    super.addInterface(pool, target);
  }
}
