/*
 * Rewrites a servlet invocation action class so that each request passes through the
 * request-integration hooks. The entry method is copied under a prefixed name. The original body
 * is then replaced with a wrapper that fires the raw-request event and returns null early if that
 * event returns true. Otherwise the wrapper fires the before-request event with a description of
 * the wrapped method, delegates to the copy, and fires the finally event in a finally block. The
 * class shape decides which method is wrapped: doIt when it is declared, otherwise run.
 */
package com.talnolio.xrebel.reqint.weblogic;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.RootMethodDescriber;
import com.talnolio.xrebel.JavassistNames;

public class ServletInvocationActionCBP extends JavassistClassBytecodeProcessor {
	@Override
	public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
		cp.importPackage("com.talnolio.xrebel.sdk.request");
		cp.importPackage("com.talnolio.xrebel.sdk.servlet");
		
		// When doIt is absent, getDeclaredMethod throws NotFoundException. Swallowing it leaves
		// doIt null, which sends classes that only declare run to the else branch.
		CtMethod doIt = null;
		try {
			doIt = clazz.getDeclaredMethod("doIt");
		} catch (NotFoundException nfe) {}
		if (doIt != null) {
			String origName = JavassistNames.withXRebelPrefix(doIt.getName());
			// The copy is added before setBody so the new body can call the original logic by its
			// prefixed name.
			clazz.addMethod(CtNewMethod.copy(doIt, origName, clazz, null));
			
			// In this form $1 supplies the servlet context through getContext(), and $2 and $3 are
			// passed as request and response. $$ forwards every original argument to the copy
			// unchanged.
			String code = "{\n" +
				"  RequestIntegration __ri = RequestIntegrationFactory.getInstance();\n" +
				"  XrServletContext __sc = (XrServletContext) $1.getContext();\n" +
				"  boolean __raw = __ri.fireRawRequest(__sc, $2, $3);\n" +
				"  if (__raw)\n" +
				"    return null;\n" +
				"  __ri.fireBeforeRequest(__sc, $2, " + RootMethodDescriber.describeMethod(clazz, doIt) + ");\n" +
				"  try {\n" +
				"    return " + origName + "($$);\n" +
				"  }\n" +
				"  finally {\n" +
				"    __ri.fireRequestFinally(__sc);\n" +
				"  }\n" +
				"}";
			doIt.setBody(code);
		} else {
			// This lookup is not guarded, so a class that declares neither doIt nor run makes
			// process throw NotFoundException.
			CtMethod run = clazz.getDeclaredMethod("run");
			
			doIt = null;
			
			String contextExpr;
			// With a context field, the servlet context is reached through its security context.
			// Without one, the outer-instance reference this$0 is cast directly.
			try {
				clazz.getDeclaredField("context");
				contextExpr = "$0.context.getSecurityContext().getServletContext()";
			} catch (NotFoundException nfe) {
				contextExpr = "this$0";
			}
			
			String origName = JavassistNames.withXRebelPrefix(run.getName());
			clazz.addMethod(CtNewMethod.copy(run, origName, clazz, null));
			
			// The body names req and rsp directly, so those names must resolve in the instrumented
			// class. A Throwable result has getStackTrace() called on it before it is returned.
			String code = "{\n" +
				"  RequestIntegration __ri = RequestIntegrationFactory.getInstance();\n" +
				"  XrServletContext __sc = (XrServletContext) " + contextExpr + ";\n" +
				"  boolean __raw = __ri.fireRawRequest(__sc, req, rsp);\n" +
				"  if (__raw)\n" +
				"    return null;\n" +
				"  __ri.fireBeforeRequest(__sc, req, " + RootMethodDescriber.describeMethod(clazz, run) + ");\n" +
				"  try {\n" +
				"    Object o = " + origName + "($$);\n" +
				"    if (o instanceof Throwable) {\n" +
				"      ((Throwable)o).getStackTrace();\n" +
				"    }\n" +
				"    return o;\n" +
				"  }\n" +
				"  finally {\n" +
				"    __ri.fireRequestFinally(__sc);\n" +
				"  }\n" +
				"}";
			run.setBody(code);
		}
	}
}
