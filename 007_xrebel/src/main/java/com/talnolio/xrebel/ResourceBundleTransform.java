/*
 * Edits the bytecode of ResourceBundle.putBundleInCache. An ExprEditor visits every method call
 * inside it and rewrites each call named putIfAbsent, whatever class owns it, so that the call's
 * result passes through a NONEXISTENT_BUNDLE check. patchClass returns false when the class
 * declares no putBundleInCache.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.AbstractClassProcessor;

/**
 * Patches ResourceBundle.putBundleInCache so that a previously cached NONEXISTENT_BUNDLE is reported as no
 * previous value.
 */
public class ResourceBundleTransform extends AbstractClassProcessor {

	@Override
	public boolean patchClass(ClassPool pool, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
		try {
			CtMethod method = clazz.getDeclaredMethod("putBundleInCache");
			method.instrument(new ExprEditor() {
				@Override
				public void edit(MethodCall call) throws CannotCompileException {
					if(call.getMethodName().equals("putIfAbsent")) {
						// putIfAbsent returns the previously cached value or null; a cached
						// NONEXISTENT_BUNDLE is turned into null
						call.replace("{"
							+ "  java.util.ResourceBundle.BundleReference __xr__result = $proceed($$);"
							+ "  if (__xr__result != null && __xr__result.get() == NONEXISTENT_BUNDLE) {"
							+ "    $_ = null;"
							+ "  }"
							+ "  else {"
							+ "    $_ = __xr__result;"
							+ "  }"
							+ "}");
					}
				}
			});
			return true;
		} catch (NotFoundException e) {
			return false;
		}
	}

}
