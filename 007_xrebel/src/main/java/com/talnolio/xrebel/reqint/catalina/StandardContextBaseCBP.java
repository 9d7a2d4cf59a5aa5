/*
 * Rewrites the container context's stop method at load time so that, after the original stop logic
 * runs (even if it throws), the servlet context wrapper read before shutdown is unregistered from
 * request integration. process adds the SDK package imports the injected source needs, then
 * unregisterServletContext picks stop or stopInternal, copies its body under a prefixed name and
 * replaces the original body with a try/finally around a call to that copy. Any exception while
 * patching is logged, not propagated.
 */
package com.talnolio.xrebel.reqint.catalina;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.JavassistNames;

public class StandardContextBaseCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws CannotCompileException {

		// The injected body names XrServletContext and RequestIntegrationFactory without packages,
		// and these imports let javassist resolve them.
		cp.importPackage("com.talnolio.xrebel.sdk.request");
		cp.importPackage("com.talnolio.xrebel.sdk.servlet");

		try {

			unregisterServletContext(clazz);

		} catch (Exception ex) {
			LoggerFactory.getLogger("Catalina").error("Error patching undeployment", ex);
		}

	}

	/**
	 * Prefers a declared stop() and falls back to stopInternal(); if neither is declared, the
	 * second NotFoundException propagates.
	 */
	private CtMethod getStop(CtClass clazz) throws NotFoundException {
		try {
			return clazz.getDeclaredMethod("stop");
		} catch (NotFoundException ex) {
			return clazz.getDeclaredMethod("stopInternal");
		}
	}

	private void unregisterServletContext(CtClass clazz) throws CannotCompileException, NotFoundException {
		CtMethod stop = getStop(clazz);

		// rename old method, keep it's contents
		String oldStop = JavassistNames.withXRebelPrefix("stop");
		CtMethod oldStopConot = CtNewMethod.copy(stop, oldStop, clazz, null);
		clazz.addMethod(oldStopConot);

		// write new stop() method
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		// The facade is read before the original stop runs, so the unregister step uses the value
		// from before shutdown.
		sb.append("  XrServletContext sc = null;");
		sb.append("  if (context != null && context.getFacade() instanceof XrServletContext) {");
		sb.append("    sc = (XrServletContext) context.getFacade();");
		sb.append("  }");
		sb.append("  try { ");
		// $0 is the instance and $$ forwards every original argument to the copied body.
		sb.append("    $0." + oldStop + "($$);");
		sb.append("  } ");
		sb.append("  finally { ");
		sb.append("    if (sc != null) {");
		sb.append("      RequestIntegrationFactory.getInstance().unregisterServletContext(sc);");
		sb.append("    }");
		sb.append("  } ");
		sb.append("}");

		stop.setBody(sb.toString());
	}
}
