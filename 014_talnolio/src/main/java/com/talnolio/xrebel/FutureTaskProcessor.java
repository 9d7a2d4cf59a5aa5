package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Instruments <code>java.util.concurrent.FutureTask</code> to fill in the stack trace in the exceptions,
 * which come from the <code>FutureTask</code>, if they have not have a stack trace previously.
 */
public class FutureTaskProcessor extends JavassistClassBytecodeProcessor {

	public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
		try {
			// Looks up setException(Throwable). If the method or type is not found,
			// NotFoundException is caught below and the class is left as it is.
			CtMethod ms = clazz.getDeclaredMethod("setException", new CtClass[] { pool.get("java.lang.Throwable") });
			// Reading the stack trace here makes it get filled in before FutureTask stores the
			// exception for later rethrow.
			ms.insertBefore("{ " +
					" $1.getStackTrace();" +
			"}");
		} catch(NotFoundException e) {
			// method not present, nothing to instrument
		}
	}

}
