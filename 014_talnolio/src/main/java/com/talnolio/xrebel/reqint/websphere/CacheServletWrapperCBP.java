/*
 * Wraps handleRequest of the cached servlet wrapper so that requests served through it also fire
 * request-integration events. The method is copied under a prefixed name, and its body is replaced
 * with a wrapper. The wrapper runs the raw-request check, then fires the before-request event with
 * the web app's class loader installed as the thread context loader. It delegates to the copy and
 * finally fires the finally event under the same loader switch.
 */
package com.talnolio.xrebel.reqint.websphere;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.RootMethodDescriber;
import com.talnolio.xrebel.JavassistNames;

public class CacheServletWrapperCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws NotFoundException, CannotCompileException {
		CtMethod getRealServlet = clazz.getDeclaredMethod("handleRequest");
		String origName = JavassistNames.withXRebelPrefix(getRealServlet.getName());
		
		// An existing prefixed copy means the class was already processed. Returning here avoids a
		// duplicate method and double wrapping.
		try {
			clazz.getDeclaredMethod(origName);
			return;
		} catch (NotFoundException nfe) {}
		
		cp.importPackage("com.talnolio.xrebel.sdk.request");
		cp.importPackage("com.talnolio.xrebel.sdk.servlet");
		// ThreadContextHelper lives in one of two packages. Importing whichever one the pool can
		// resolve lets the generated code use the bare class name.
		if (cp.getOrNull("com.ibm.ws.webcontainer.util.ThreadContextHelper") != null) {
			cp.importPackage("com.ibm.ws.webcontainer.util");
		} else {
			cp.importPackage("com.ibm.wsspi.webcontainer.util");
		}
		
		clazz.addMethod(CtNewMethod.copy(getRealServlet, origName, clazz, null));
		// webapp, a member of the instrumented class, serves both as the servlet context and as
		// the source of the class loader. When that loader is null, oldCL is cleared too, so
		// neither finally block changes the thread loader. The loader is swapped only around each
		// event call, not across the delegated request.
		String code = "{\n" +
			"  RequestIntegration __ri = RequestIntegrationFactory.getInstance();\n" +
			"  XrServletContext __sc = (XrServletContext) webapp;\n" +
			"  if (__ri.fireRawRequest(__sc, $1, $2))\n" +
			"    return;\n" +
			"  ClassLoader oldCL = Thread.currentThread().getContextClassLoader();\n" +
			"  ClassLoader cl = webapp.getClassLoader();\n" +
			"  if (cl == null)\n" +
			"    oldCL = null;\n" +
			"  try {\n" +
			"    if (cl != null)\n" +
			"    ThreadContextHelper.setClassLoader(cl);\n" +
			"  __ri.fireBeforeRequest(__sc, $1, " + RootMethodDescriber.describeMethod(clazz, getRealServlet) + ");\n" +
			"  }\n" +
			"  finally {\n" +
			"    if (oldCL != null)\n" +
			"      ThreadContextHelper.setClassLoader(oldCL);\n" +
			"  }\n" +
			"  try {\n" +
			"    return " + origName + "($$);\n" +
			"  }\n" +
			"  finally {\n" +
			"    try {\n" +
			"      if (cl != null)\n" +
			"        ThreadContextHelper.setClassLoader(cl);\n" +
			"    __ri.fireRequestFinally(__sc);\n" +
			"    }\n" +
			"    finally {\n" +
			"      if (oldCL != null)\n" +
			"        ThreadContextHelper.setClassLoader(oldCL);\n" +
			"    }\n" +
			"  }\n" +
			"}";
		getRealServlet.setBody(code);
	}
}
