/*
 * Makes the processed class implement XrServerCursor, resolved by name through the class pool. No
 * methods are added here, so the interface's methods are served by whatever the class already
 * declares or inherits.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.mongodb.XrServerCursor;

public class ServerCursorInterfaceCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(pool.get(XrServerCursor.class.getName()));
  }
}
