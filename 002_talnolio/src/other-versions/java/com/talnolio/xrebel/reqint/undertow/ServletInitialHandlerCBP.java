/*
 * Rewrites handleFirstRequest so that its handleRequest call goes through an XrWrappingHttpHandler
 * built around the servlet context, request and response. The inner handler depends on the class:
 * when it already declares jrHandle, a JRebelWrappingHandler wraps this handler; otherwise a
 * NoOtherRebelWrappingHandler wraps next. Both inner handlers receive a method reference to
 * handleRequest. When the wrapper reports the request as handled, the original response is marked
 * done.
 */
package com.talnolio.xrebel.reqint.undertow;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.AbstractBytecodeProcessor;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.reqint.undertow.JRebelWrappingHandler;
import com.talnolio.xrebel.sdk.reqint.undertow.NoOtherRebelWrappingHandler;
import com.talnolio.xrebel.sdk.reqint.undertow.XrWrappingHttpHandler;
import com.talnolio.xrebel.MethodRefs;

public class ServletInitialHandlerCBP extends AbstractBytecodeProcessor {

	private static final Logger log = LoggerFactory.getLogger("ServletInitialHandlerCBP");

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass c) throws NotFoundException, CannotCompileException {

		cp.importPackage("com.talnolio.xrebel.sdk.request");
		cp.importPackage("com.talnolio.xrebel.sdk.servlet");
		cp.importPackage("com.talnolio.xrebel.sdk.reqint.undertow");
		cp.importPackage("io.undertow.servlet.handlers");

		// JRebel check
		boolean jRebelExists;
		try {
			c.getDeclaredMethod("jrHandle");
			jRebelExists = true;
		} catch (NotFoundException e) {
			jRebelExists = false;
		}

		// Exactly one handleFirstRequest overload is expected; with zero or several, an error is
		// logged and the class is left unchanged.
		final CtMethod[] firstRequest = c.getDeclaredMethods("handleFirstRequest");
		if (firstRequest.length != 1) {
			log.error("Unexpected number of handleFirstRequest methods: {}", firstRequest.length);
			return;
		}

		final CtMethod method = firstRequest[0];
		final String methodName = "handleRequest";
		// A reference string for handleRequest produced by MethodRefs and pasted into both
		// generated constructor calls.
		String javarebelHandlerRef = MethodRefs.forMethodName(c, c.getName() + "." + methodName);
		String jrCode = "";
		if (jRebelExists) {
			jrCode = "new " + JRebelWrappingHandler.class.getName() + "(this, servletContext, request, response, " + javarebelHandlerRef + ")";

		} else {
			jrCode = "new " + NoOtherRebelWrappingHandler.class.getName() + "(next, " + javarebelHandlerRef + ")";
		}

		// Every RuntimeException from responseDone() is caught. Only one whose cause message
		// starts with UT000029 is logged, at debug level, and any other is dropped without a log
		// line.
		replaceMethodCalls(
			method, methodName,
			"{"
			+ "  if (new " + XrWrappingHttpHandler.class.getName() + "(" + jrCode + ", servletContext, request, response).handleRequest(exchange)) {"
			+ "    try {"
			+ "      servletRequestContext.getOriginalResponse().responseDone();"
			+ "    } catch (RuntimeException e) {"
			+ "      if (e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().startsWith(\"UT000029\")) {"
			+ "        com.talnolio.xrebel.sdk.LoggerFactory.getLogger(\"Undertow\").debug(\"Ignoring exception after XRebel handled request: \" + e.getMessage());"
			+ "      }"
			+ "    }"
			+ "  }"
			+ "}"
		);
	}

	private void replaceMethodCalls(CtMethod method, final String methodName, final String replacement) throws CannotCompileException {
		method.instrument(new ExprEditor() {

			@Override
			public void edit(MethodCall call) throws CannotCompileException {
				// A call matches when it is named handleRequest and either has the signature
				// (HttpServerExchange)V or is declared on the class named in the second
				// comparison; each match is replaced by the same source.
				if (methodName.equals(call.getMethodName()) &&
					("(Lio/undertow/server/HttpServerExchange;)V".equals(call.getSignature()) || "org.zeroturnaround.javarebel.integration.servlet.undertow.cbp.ServletInitialHandlerCBP".equals(call.getClassName()))
				) {
					call.replace(replacement);
				}
			}
		});
	}
}
