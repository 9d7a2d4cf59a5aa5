/*
 * Javassist processor that makes FutureTask$Sync call getStackTrace on the Throwable given to
 * innerSetException, before the method body runs.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class FutureTaskSyncProcessor extends JavassistClassBytecodeProcessor {

	public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
		try {
			CtMethod ms = clazz.getDeclaredMethod("innerSetException", new CtClass[] { pool.get("java.lang.Throwable") });
			// $1 is the Throwable argument. If innerSetException(Throwable) is absent, the
			// NotFoundException is swallowed and the class is left unchanged.
			ms.insertBefore("{ " +
					" $1.getStackTrace();" +
			"}");
		} catch(NotFoundException e) {
			// method not present, nothing to instrument
		}
	}

}
