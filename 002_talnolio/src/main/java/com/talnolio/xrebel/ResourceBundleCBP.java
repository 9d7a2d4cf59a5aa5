/*
 * Patches ResourceBundle.putBundleInCache so that when the cache's putIfAbsent returns a reference
 * holding the NONEXISTENT_BUNDLE marker, the method sees null, as if no entry existed. If the
 * method is absent, instrument returns false instead of throwing.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.ConditionalJavassistClassBytecodeProcessor;

public class ResourceBundleCBP extends ConditionalJavassistClassBytecodeProcessor {

  @Override
  public boolean instrument(ClassPool cp, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    try {
      clazz.getDeclaredMethod("putBundleInCache").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Matching uses only the method name, so every putIfAbsent call inside putBundleInCache
          // is rewritten.
          if (m.getMethodName().equals("putIfAbsent")) {
            m.replace("{" + 
                      "  java.util.ResourceBundle.BundleReference __xr__result = $proceed($$);" + 
                      "  if (__xr__result != null && __xr__result.get() == NONEXISTENT_BUNDLE) {" + 
                      "    $_ = null;" + 
                      "  }" + 
                      "  else {" + 
                      "    $_ = __xr__result;" + 
                      "  }" + 
                      "}");
          }  
        }
      });
      
      return true;
    }
    catch(NotFoundException e) {
      return false;
    }
  }
}
