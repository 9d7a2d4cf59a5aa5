/*
 * Routes character output from Jetty's HttpWriter through an injection manager. process adds the
 * RebelWriter and InjectionManagerProvider interfaces, a manager field and its getter.
 * instrumentWriteMethod then adds a setter and hooks write(char[], int, int); that overload must
 * exist, or process throws NotFoundException.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.RebelWriter;
import com.talnolio.xrebel.sdk.http.InjectionManagerProvider;

public class JettyHttpWriterCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(final ClassPool classPool, final ClassLoader loader, final CtClass cc) throws NotFoundException, CannotCompileException {
		classPool.importPackage("com.talnolio.xrebel.sdk.http");
		cc.addInterface(classPool.get(RebelWriter.class.getName()));
		cc.addField(CtField.make("protected InjectionManager __xr__injectionManager = null;", cc));
		// The getter returns the same field that the setter fills, so it yields null until a
		// manager is set.
		cc.addInterface(classPool.get(InjectionManagerProvider.class.getName()));
		cc.addMethod(CtMethod.make("public InjectionManager getInjectionManager()" +
			" { return __xr__injectionManager; }", cc));
		instrumentWriteMethod(classPool, cc);
	}

	private void instrumentWriteMethod(final ClassPool classPool, final CtClass cc) throws CannotCompileException, NotFoundException {
		cc.addMethod(CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) { " +
			" __xr__injectionManager = injection;" +
			"}", cc));

		// When the manager returns an array, offset and length are reset to cover all of it, so
		// write(cs, 4, 3) with a returned 6-char array writes all six characters from index 0. A
		// null result keeps the original arguments.
		cc.getDeclaredMethod("write", classPool.get(new String[]{
				char[].class.getName(), int.class.getName(), int.class.getName()
		})).insertBefore(
			"{" +
				"  if (__xr__injectionManager != null) {" +
				"    char[] b = __xr__injectionManager.write($$);" +
				"    if (b != null) {" +
				"      $1 = b;" +
				"      $2 = 0;" +
				"      $3 = b.length;" +
				"    }" +
				"  }" +
				"}");
	}
}
