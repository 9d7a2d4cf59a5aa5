/*
 * Rewrites Invocation.service(ServletRequest, ServletResponse) so that a top-level request passes
 * through the request integration. fireRawRequest may consume the request; otherwise
 * fireBeforeRequest runs, then the original body, then fireRequestFinally. The original body is
 * kept as a renamed copy, __xr__service, which the new body calls; when the class declares no such
 * method, an empty override is added and calls go to super.service. Nested calls are detected
 * either by the SubInvocation type or by a per-thread flag, and go straight to the original code.
 */
package com.talnolio.xrebel.reqint.resin;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.RootMethodDescriber;

/**
 * Wraps {@code Invocation.service()} so that the request integration is fired
 * around each top-level request. Sub-invocations (instances of
 * {@code SubInvocation}, or nested calls when that class is absent) are passed
 * straight to the original method.
 */
public class InvocationCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader l, CtClass c) throws CannotCompileException, NotFoundException {
		cp.importPackage("com.talnolio.xrebel.sdk.request");
		cp.importPackage("com.talnolio.xrebel.sdk.servlet");

		// Defaults to _webApp and switches to _application only when the class declares that
		// field. The chosen name is pasted into the generated source as the source of both the
		// servlet context and the class loader.
		String application = "_webApp";
		try {
			c.getDeclaredField("_application");
			application = "_application";
		} catch (NotFoundException e) {
		}

		// Per-thread marker, set while the original service() runs, so that a re-entrant call on
		// the same thread can be recognised; only the generated code for the branch without
		// SubInvocation reads it.
		CtField invocation = CtField.make("private static final ThreadLocal __xr__invoking = new ThreadLocal();", c);
		c.addField(invocation);

		// Target of delegation: super.service if the class has no own service(ServletRequest,
		// ServletResponse), otherwise the renamed copy that holds the original body.
		String destinationMethod = "super.service";
		CtMethod m = null;
		try {
			m = c.getDeclaredMethod("service", cp.get(
					new String[] { "javax.servlet.ServletRequest","javax.servlet.ServletResponse" }));
			destinationMethod = "__xr__" + m.getName();
			// The copy is added before setBody below replaces m's body; without it the original
			// request handling would be lost.
			CtMethod copy = CtNewMethod.copy(m, destinationMethod, c, null);
			c.addMethod(copy);
		} catch (NotFoundException e) {
			// With no declared method, an empty override is added so that there is a body to
			// rewrite; the generated body then delegates to super.service.
			m = CtNewMethod.make(
					"public void service(javax.servlet.ServletRequest request, javax.servlet.ServletResponse response) {}",
					c);
			c.addMethod(m);
		}

		// getOrNull returns null instead of throwing when SubInvocation is not in the pool, which
		// selects the thread-flag check.
		boolean jspSubInvocationExists = cp
				.getOrNull("com.caucho.server.dispatch.SubInvocation") != null;

		String part = "";
		if (jspSubInvocationExists) {
			part = "  if ($0 instanceof com.caucho.server.dispatch.SubInvocation) {    "
					+ destinationMethod
					+ "($$);"
					+ "    return;"
					+ "  }";
		} else {
			// A non-null flag means an outer call on this thread is already inside the original
			// body, so this call is forwarded unchanged and skips the integration events.
			part = "  if (__xr__invoking.get() != null) {    "
					+ destinationMethod
					+ "($$);"
					+ "    return;" + "  }";
		}

		StringBuilder sb = new StringBuilder();
		sb.append("{").append(part);
		sb.append(
				"  RequestIntegration __ri = RequestIntegrationFactory.getInstance();")
				.append("  XrServletContext __sc = (XrServletContext) ")
				.append(application).append(";");
		
		
	      // a raw request handled by the integration ends processing here
        sb.append("  if (__ri.fireRawRequest(__sc, $1, $2))")
        .append("    return;");

		// set context ClassLoader for integration code
		sb.append("  Thread thread = Thread.currentThread();").append(
				"  ClassLoader oldCL = thread.getContextClassLoader();");
		// The web app's class loader is the context loader only while the integration callbacks
		// run, and the caller's loader is restored in finally even if a callback throws. The
		// original service() therefore runs with the caller's loader.
		sb.append("  ClassLoader cl = ").append(application)
				.append(".getClassLoader();").append("  try {")
				.append("    thread.setContextClassLoader(cl);")
				.append("    __ri.fireBeforeRequest(__sc, $1, ")
				.append(RootMethodDescriber.describeMethod(c, m)).append(");").append("  }")
				.append("  finally {")
				.append("    thread.setContextClassLoader(oldCL);")
				.append("  }");

		// process actual service() method
		sb.append("  try {").append("    __xr__invoking.set(Boolean.TRUE);")
				.append("    ").append(destinationMethod).append("($1, $2);")
				.append("  }").append("  finally {")
				.append("    __xr__invoking.set(null);")
				.append("    try {")
				.append("      thread.setContextClassLoader(cl);")
				.append("      __ri.fireRequestFinally(__sc);").append("    }")
				.append("    finally {")
				.append("      thread.setContextClassLoader(oldCL);")
				.append("    }").append("  }").append("}");
		// setBody replaces m with the generated source. In it, $1 and $2 are the request and
		// response parameters and $$ forwards all the arguments.
		m.setBody(sb.toString());
	}
}
