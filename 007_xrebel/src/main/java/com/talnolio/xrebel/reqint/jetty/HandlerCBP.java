/*
 * Rewrites a handler class with Javassist so that requests passing through doHandle or handle are
 * reported to the request integration. The body of each of these methods that exists is moved to a
 * copy and replaced by a wrapper that calls that copy.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.trans.MethodInfoHelper;
import com.talnolio.xrebel.JavassistNames;

public class HandlerCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
		// These imports let the injected source below use short type names, so they must be in
		// place before setBody compiles it.
		pool.importPackage("java.net");
		pool.importPackage("java.util");

		pool.importPackage("com.talnolio.xrebel.sdk.request");
		pool.importPackage("com.talnolio.xrebel.sdk.servlet");
		pool.importPackage("com.talnolio.xrebel.sdk.http");

		// The wrapper bodies reference this field, so it must be added before instrument compiles
		// them; both wrapped methods share one context per handler instance.
		cc.addField(CtField.make(PseudoServletContext.class.getName() + " __xr__context = new " + PseudoServletContext.class.getName() + "(\"/\", \"/\");", cc));

		// A missing method is skipped, so a class that declares only one of the two names is still
		// instrumented.
		try {
			instrument(cc.getDeclaredMethod("doHandle"));
		} catch (NotFoundException e) {}
		try {
			instrument(cc.getDeclaredMethod("handle"));
		} catch (NotFoundException e) {}
	}

	private void instrument(CtMethod method) throws CannotCompileException {
		// If fireRawRequest returns true, the second parameter is marked handled and the original
		// body never runs; otherwise fireRequestFinally runs even when the copy throws.
		CtMethod newMethod = JavassistNames.copyMethod(method);
		method.setBody(
			"{" +
			"  RequestIntegration __xr__ri = RequestIntegrationFactory.getInstance();" +
			"  boolean __xr__raw = __xr__ri.fireRawRequest(__xr__context, $3, $4);" +
			"  if (__xr__raw) {" +
			"    $2.setHandled(true);" +
			"  } else {" +
			"    try {" +
			"      __xr__ri.fireBeforeRequest(__xr__context, $3, " + MethodInfoHelper.getMethodInfo(method)+ ");" +
			"      " + newMethod.getName() + "($$);" +
			"    } finally {" +
			"      __xr__ri.fireRequestFinally(__xr__context);" +
			"    }" +
			"  }" +
			"}");
	}
}
