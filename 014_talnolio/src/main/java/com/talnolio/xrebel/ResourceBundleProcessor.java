/*
 * Patches ResourceBundle.putBundleInCache. Where its putIfAbsent on the cache returns an existing
 * entry whose referenced bundle is NONEXISTENT_BUNDLE, the result becomes null, as if nothing had
 * been cached. process returns true once the method is instrumented and false when the class has
 * no putBundleInCache.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;

public class ResourceBundleProcessor extends com.talnolio.xrebel.sdk.trans.ConditionalJavassistClassBytecodeProcessor {
  
  @Override
  public boolean process(ClassPool pClassPool, ClassLoader pClassLoader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // a cached NONEXISTENT_BUNDLE entry is treated as absent
    try {
      CtMethod method = ctClass.getDeclaredMethod("putBundleInCache");
      method.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Every putIfAbsent call in the method is rewritten. A null result passes through
          // unchanged, and a non-null one is cast to ResourceBundle$BundleReference to read its
          // referent.
          if (m.getMethodName().equals("putIfAbsent")) {
            m.replace("{" +
                      "  $_ = $proceed($$);" +
                      "  if ($_ != null && ((java.util.ResourceBundle$BundleReference) $_).get() == NONEXISTENT_BUNDLE) {" +
                      "    $_ = null;" +
                      "  }" +
                      "}");
          }
        }
      });
      return true;
    } catch (NotFoundException ignore) {
      // putBundleInCache not found
    }
    return false;
  }
}
