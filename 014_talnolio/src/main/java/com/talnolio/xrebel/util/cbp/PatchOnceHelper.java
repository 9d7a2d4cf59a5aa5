/*
 * Lets a patch run once per class: the first call adds AlreadyPatched to the class and returns
 * false, and later calls find it and return true.
 */
package com.talnolio.xrebel.util.cbp;

import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

public class PatchOnceHelper {
  public static boolean getAndSetAlreadyPatched(ClassPool classPool, CtClass ctClass) throws NotFoundException {
    String alreadyPatchedInterfaceName = AlreadyPatched.class.getName();
    // Only interfaces named directly in this class file are checked, not inherited ones.
    for (String interfaceName : ctClass.getClassFile2().getInterfaces()) {
      if (alreadyPatchedInterfaceName.equals(interfaceName)) {
        return true;
      }
    }

    CtClass alreadyPatchedCtInterface = classPool.get(alreadyPatchedInterfaceName);
    ctClass.addInterface(alreadyPatchedCtInterface);
    return false;
  }

}
