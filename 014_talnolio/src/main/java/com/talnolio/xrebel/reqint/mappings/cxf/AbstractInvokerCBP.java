/*
 * Hooks CXF's AbstractInvoker so that each reflective Method.invoke call inside performInvocation
 * first reports the invoked method and the service object's class to CXFMappingDiscoveryModule.
 * The original call still runs and its result is kept.
 */
package com.talnolio.xrebel.reqint.mappings.cxf;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class AbstractInvokerCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
		// Throws NotFoundException when performInvocation is not declared, so the processor fails
		// instead of skipping the class.
		CtMethod method = clazz.getDeclaredMethod("performInvocation");
		method.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				// Only calls to Method.invoke are rewritten; other calls in the method are left
				// alone.
				if ("java.lang.reflect.Method".equals(m.getClassName()) && "invoke".equals(m.getMethodName())) {
					// $0 is the Method being invoked and $1 the object it is invoked on. $_ =
					// $proceed($$) then makes the original invoke call and keeps its return value.
					m.replace("{"
							+ "  " + CXFMappingDiscoveryModule.class.getName() + ".discoverMapping("
							+ "    $0.getClass().getClassLoader()"
							+ "  , $0"
							+ "  , $1.getClass().getName()"
							+ "  );"
							+ "  $_ = $proceed($$);"
							+ "}");
				}
			}

		});
	}

}
