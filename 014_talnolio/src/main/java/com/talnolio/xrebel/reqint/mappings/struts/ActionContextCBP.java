/*
 * Bytecode processor that adds a public __xr__get(String) method to the processed class. That
 * method casts the result of the class's own get(String) to XrActionMapping. The processor then
 * lets the superclass add the XrActionContext interface.
 */
package com.talnolio.xrebel.reqint.mappings.struts;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class ActionContextCBP extends InterfaceAddingCBP {

  public ActionContextCBP() {
    super(XrActionContext.class);
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cls) throws NotFoundException, CannotCompileException {
    String returnTypeName = XrActionMapping.class.getName(); // NOTE: this interface is added to Struts' ActionMapping by a separate processor
    String methodsBody = "public "+ returnTypeName + " __xr__get(String mapping) { "+
            " return ("+returnTypeName+") this.get(mapping);" +
            "}";
    cls.addMethod(CtMethod.make(methodsBody, cls));
    // This runs after addMethod, so __xr__get already exists when the superclass processing runs.
    super.process(pool, loader, cls);
  }
  
}
