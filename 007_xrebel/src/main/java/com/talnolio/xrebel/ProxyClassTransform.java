/*
 * Rewrites java.lang.reflect.Proxy so that getProxyClass and newProxyInstance filter their
 * interface array before the original body runs. The same source block goes into both methods, and
 * patchClass reports success only when it finds both.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractClassProcessor;

public class ProxyClassTransform extends AbstractClassProcessor {

	@Override
	public boolean patchClass(ClassPool pool, ClassLoader classLoader, CtClass clazz)
			throws CannotCompileException, NotFoundException {

		try {
			CtMethod methodGetProxyClass = clazz.getDeclaredMethod("getProxyClass");

			// drop interfaces whose simple name contains "__xr__" from the proxied interfaces
			String beforeCode = "{" +
				"  Class[] __xr__interfaces = $2;" +
				"  java.util.List __xr__filtered = new java.util.ArrayList();" +
				"  for (int i = 0; i < __xr__interfaces.length; i++) {" +
				"    Class __xr__interface = __xr__interfaces[i];" +
				"    if (!__xr__interface.getSimpleName().contains(\"__xr__\")) {" +
				"      __xr__filtered.add(__xr__interface);" +
				"    }" +
				"  }" +
				"  $2 = (Class[]) __xr__filtered.toArray(new Class[0]);" +
				"}";
			methodGetProxyClass.insertBefore(beforeCode);

			CtMethod methodNewProxyInstance = clazz.getDeclaredMethod("newProxyInstance");
			methodNewProxyInstance.insertBefore(beforeCode);

			return true;
		} catch (NotFoundException e) {
			// If newProxyInstance is missing, getProxyClass has already been rewritten by the time
			// false is returned.
			return false;
		}
	}

}
