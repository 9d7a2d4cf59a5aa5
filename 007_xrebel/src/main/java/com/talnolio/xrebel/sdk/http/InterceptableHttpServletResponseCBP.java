/*
 * Patches a container's response class so each response can carry an interceptor that observes
 * content type, header, status and content length calls and can wrap or retarget the output stream
 * and writer. process skips classes that already have the prefixed interceptor field, and
 * containers that ServerInfo does not recognize. ServerInfo maps the class name to source
 * expressions naming that container's output stream and writer fields. The interceptor field (and,
 * for Undertow, copies of the original stream accessors) must be added before patchMethods,
 * because the generated code refers to them and the Undertow accessor bodies are replaced
 * afterwards.
 */
package com.talnolio.xrebel.sdk.http;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.JavassistNames;

public final class InterceptableHttpServletResponseCBP extends JavassistClassBytecodeProcessor {

	/**
	 * Also used by ServerInfo to log which container was detected.
	 */
	private static final Logger logger = LoggerFactory.getLogger("XRebel");

	private static final String _interceptor = JavassistNames.withXRebelPrefix("interceptor");
	/**
	 * Undertow-only field, assigned by the generated setter from the interceptor's injection
	 * manager.
	 */
	private static final String _im = JavassistNames.withXRebelPrefix("injectionManager");
	/**
	 * Names of copies of Undertow's original getWriter and getOutputStream, called from the
	 * replacement bodies.
	 */
	private static final String _getWriter = JavassistNames.withXRebelPrefix("getWriter");
	private static final String _getOutputStream = JavassistNames.withXRebelPrefix("getOutputStream");

	@Override
	public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
		// If field already exists, we don't need to patch again
		try {
			// The interceptor field marks an already patched class; adding the same members again
			// would fail.
			clazz.getField(_interceptor);
			return;
		} catch (NotFoundException ex) {
			//ignore
		}

		ServerInfo server = new ServerInfo(clazz);
		/**
		 * If this container is not recognized, then we do not want to patch anything
		 */
		if (server.isUnknownContainer) {
			// An unknown container is left untouched, so the placeholder values ServerInfo holds
			// for it are never compiled.
			return;
		}

		// These imports let the generated source use simple names such as PrintWriter,
		// ServletOutputStream, RebelWriter, RebelOutputStream and InjectionManager.
		cp.importPackage("java.io");
		// The servlet package name is built through JavassistNames so that a shaded build does not
		// rewrite it.
		cp.importPackage(JavassistNames.dotJoin("javax", "servlet"));
		cp.importPackage("com.talnolio.xrebel.sdk.http");


		// Add interceptor field
		clazz.addField(CtField.make("private " + HttpServletResponseInterceptor.class.getName() + " " + _interceptor + " = null;", clazz));
		// Copies are taken here, before patchGetOutputStreamAndGetWriter replaces the bodies, so
		// they keep the original logic.
		if (server.isUndertow()) {
			clazz.addMethod(CtNewMethod.copy(clazz.getDeclaredMethod("getWriter"), _getWriter, clazz, null));
			clazz.addMethod(CtNewMethod.copy(clazz.getDeclaredMethod("getOutputStream"), _getOutputStream, clazz, null));
			clazz.addField(CtField.make("private " + InjectionManager.class.getName() + " " + _im + " = null;", clazz));
		}

		// Add getters and setters
		addMethod_setXRebelInterceptor(cp, clazz, server);
		addMethod_getXRebelInterceptor(clazz);
		// Add implemented interface
		clazz.addInterface(cp.get(InterceptableHttpServletResponse.class.getName()));

		// Add InjectionManagerProvider
		addMethod_getInjectionManager(clazz);
		clazz.addInterface(cp.get(InjectionManagerProvider.class.getName()));

		// Patch methods
		patchMethods(cp, clazz, server);
	}

	private void patchMethods(ClassPool cp, CtClass clazz, ServerInfo server) throws CannotCompileException, NotFoundException {
		if (server.isResin()) {
			// Only Resin gets a hook on setResponseStream, so a stream installed later also
			// receives the injection manager.
			patchSetResponseStream(clazz, server.outputInit);
		}
		patchGetOutputStreamAndGetWriter(cp, clazz, server);
		insertOnSetContentTypeAfter(clazz.getDeclaredMethod("setContentType", cp.get(new String[] {
				"java.lang.String"
		})));
		insertInterceptHeaderBefore(clazz.getDeclaredMethod("setHeader", cp.get(new String[] {
				"java.lang.String", "java.lang.String"
		})));
		insertInterceptHeaderBefore(clazz.getDeclaredMethod("addHeader", cp.get(new String[] {
				"java.lang.String", "java.lang.String"
		})));
		insertSetStatusBefore(clazz.getDeclaredMethod("setStatus", cp.get(new String[] {
				"int"
		})));
		insertSetStatusBefore(clazz.getDeclaredMethod("setStatus", cp.get(new String[] {
				"int", "java.lang.String"
		})));
		insertSetStatusBefore(clazz.getDeclaredMethod("sendError", cp.get(new String[] {
				"int"
		})));
		insertSetStatusBefore(clazz.getDeclaredMethod("sendError", cp.get(new String[] {
				"int", "java.lang.String"
		})));
		// The conversion string turns the interceptor's Long back into the parameter type,
		// intValue() for int and longValue() for long.
		insertSetContentLengthBefore(clazz.getDeclaredMethod("setContentLength", cp.get(new String[] {
				"int"
		})), "intValue()");
		// Each long variant exists only on some containers, so a missing one is skipped without
		// error.
		try {
			insertSetContentLengthBefore(clazz.getDeclaredMethod("setContentLengthLong", cp.get(new String[] {
					"long"
			})), "longValue()");
		} catch (NotFoundException exp) {
		}
		try {
			insertSetContentLengthBefore(clazz.getDeclaredMethod("setContentLength", cp.get(new String[] {
					"long"
			})), "longValue()");
		} catch (NotFoundException exp) {
		}
		try {
			insertSetContentLengthBefore(clazz.getDeclaredMethod("setLongContentLength", cp.get(new String[] {
					"long"
			})), "longValue()");
		} catch (NotFoundException exp) {
		}
	}


	private void addMethod_setXRebelInterceptor(ClassPool cp, CtClass clazz, ServerInfo server) throws CannotCompileException {

		// If the full setter fails to compile, for example because a field that ServerInfo names
		// is absent, the catch logs it and adds a base setter that only delegates and stores the
		// interceptor.
		try {
			// set interceptor
			StringBuilder sb = new StringBuilder();
			sb.append("public void setXRebelInterceptor(" + HttpServletResponseInterceptor.class.getName() + " wrapper) {");
			if (server.isUndertow()) {
				// On Undertow, the injection manager is cached in its own field; a null wrapper
				// clears it.
				sb.append(" if (wrapper != null) { ").append(_im).append(" = wrapper.getInjectionManager(); } else { ").append(_im).append(" = null; }");
			}
			// For Catalina subclasses, this forwards the interceptor to a wrapped inner Response
			// and returns, so the state lives on that inner object.
			sb.append(getTomcatDelegate(cp, clazz, "inner_.setXRebelInterceptor(wrapper);return;"));
			sb.append("  " + _interceptor + " = wrapper;");
			// Streams that already exist are retargeted: the primary field first, then the
			// secondary one, each skipped when ServerInfo gives null.
			sb.append(handleOutputStream(server.outputInit));
			sb.append(handleOutputStream(server.secondaryOutputStreamInit));
			// When writerInit is null, the concatenation yields "java.io.Writer __writer = null;",
			// so the writer block below does nothing.
			sb.append("  java.io.Writer __writer = ").append(server.writerInit).append(";");
			sb.append("  if (__writer != null && __writer instanceof RebelWriter) {");
			sb.append("    if (wrapper==null) { ((RebelWriter) __writer).__xr__setInjectionManager(null); } ");
			sb.append("    else { ((RebelWriter) __writer).__xr__setInjectionManager(wrapper.getInjectionManager()); } ");
			sb.append("  }");
			sb.append("}");

			clazz.addMethod(CtMethod.make(sb.toString(), clazz));

		} catch (Exception ex) {
			logger.error("Error patching HttpServletResponse exception", ex);

			// Base implementation
			StringBuilder sb = new StringBuilder();
			sb.append("public void setXRebelInterceptor(" + HttpServletResponseInterceptor.class.getName() + " i) {");
			sb.append(getTomcatDelegate(cp, clazz, "inner_.setXRebelInterceptor(i);return;"));
			sb.append("  " + _interceptor + " = i;");
			sb.append("}");

			clazz.addMethod(CtMethod.make(sb.toString(), clazz));
		}
	}

	private void addMethod_getXRebelInterceptor(CtClass clazz) throws CannotCompileException {
		clazz.addMethod(CtMethod.make(
				"public " + HttpServletResponseInterceptor.class.getName() + " getXRebelInterceptor() {"
				+ "  return " + _interceptor + ";"
				+ "}", clazz));
	}

	private void addMethod_getInjectionManager(CtClass clazz) throws CannotCompileException {
		StringBuilder sb = new StringBuilder();
		// Backs InjectionManagerProvider and returns null while no interceptor is set.
		sb.append("public InjectionManager getInjectionManager() {");
		sb.append("  if (").append(_interceptor).append(" != null) { ");
		sb.append("    return ").append(_interceptor).append(".getInjectionManager();");
		sb.append("  }");
		sb.append("  return null;");
		sb.append("}");

		clazz.addMethod(CtNewMethod.make(sb.toString(), clazz));
	}

	private void patchSetResponseStream(CtClass clazz, String outputStream) throws CannotCompileException, NotFoundException {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		// After setResponseStream runs, a RebelOutputStream receives the current injection
		// manager; unlike the setter, nothing changes when the interceptor is null.
		sb.append("  java.io.OutputStream __out = ").append(outputStream).append(";");
		sb.append("  if (__out != null && __out instanceof RebelOutputStream) {");
		sb.append("    if (").append(_interceptor).append(" != null) { ");
		sb.append("      ((RebelOutputStream) __out).__xr__setInjectionManager(").append(_interceptor).append(".getInjectionManager()); ");
		sb.append("    } ");
		sb.append("  }");
		sb.append("}");
		clazz.getDeclaredMethod("setResponseStream").insertAfter(sb.toString());
	}

	private void patchGetOutputStreamAndGetWriter(ClassPool cp, CtClass clazz, ServerInfo server) throws CannotCompileException, NotFoundException {
		if (server.isUndertow()) {
			CtMethod method = clazz.getDeclaredMethod("getOutputStream", cp.get(new String[] { }));
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			// Returns the existing stream field directly; otherwise it runs the copied original
			// and hands the interceptor's injection manager to a RebelOutputStream result.
			sb.append("   if (").append(server.outputInit).append(" != null) return ").append(server.outputInit).append("; ");
			sb.append("  java.io.OutputStream __out = ").append(_getOutputStream).append("();");
			sb.append("  if (").append(_interceptor).append(" != null && __out instanceof RebelOutputStream) { ");
			sb.append("      ((RebelOutputStream) __out).__xr__setInjectionManager(").append(_interceptor).append(".getInjectionManager()); ");
			sb.append("  } ");
			sb.append("  return __out; ");
			sb.append("}");
			method.setBody(sb.toString());
			CtMethod method2 = clazz.getDeclaredMethod("getWriter", cp.get(new String[] { }));
			StringBuilder sb2 = new StringBuilder();
			sb2.append("{");
			// A writer that already exists is returned as is; otherwise, with an interceptor set,
			// the copied original runs, a RebelWriter gets the injection manager, and the copy's
			// writer is returned.
			sb2.append("if (").append(server.writerInit).append(" != null) return ").append(server.writerInit).append(";");
			sb2.append("if (").append(_interceptor).append(" != null) {");
			sb2.append("  java.io.Writer __writer = ").append(_getWriter).append("();");
			sb2.append("  if (__writer != null && __writer instanceof RebelWriter) {");
			sb2.append("    if (").append(_interceptor).append(" == null) { ((RebelWriter) __writer).__xr__setInjectionManager(null); } ");
			sb2.append("    else { ((RebelWriter) __writer).__xr__setInjectionManager(").append(_interceptor).append(".getInjectionManager()); } ");
			sb2.append("  }");
			sb2.append("  return (PrintWriter) ").append(_getWriter).append("();");
			sb2.append("} else {");
			sb2.append("  return ").append(_getWriter).append("();");
			sb2.append("}");
			sb2.append("}");
			method2.setBody(sb2.toString());
		} else {
			CtMethod method = clazz.getDeclaredMethod("getOutputStream", cp.get(new String[] { }));
			// On other containers, $_ is the stream the original produced, and the interceptor may
			// return a wrapper in its place.
			method.insertAfter("if (" + _interceptor + " != null) { $_ = (ServletOutputStream)" + _interceptor + ".getOutputStream($_); }");
			CtMethod method12 = clazz.getDeclaredMethod("getWriter", cp.get(new String[] { }));
			method12.insertAfter("if (" + _interceptor + " != null) { $_ = (PrintWriter)" + _interceptor + ".getWriter($_); }");
		}
	}


	private void insertOnSetContentTypeAfter(CtMethod m) throws CannotCompileException, NotFoundException {
		m.insertAfter(" if (" + _interceptor + " != null) { " + _interceptor + ".onSetContentType($1); " + " } ");
	}

	private void insertInterceptHeaderBefore(CtMethod m) throws CannotCompileException, NotFoundException {
		// The interceptor may rewrite the header value ($2); a null result makes setHeader or
		// addHeader return without running the original body.
		m.insertBefore(" if (" + _interceptor + " != null) { " + "   $2 = " + _interceptor + ".interceptHeader($1, $2); " + "   if ($2 == null) return; " + " } ");
	}

	private void insertSetStatusBefore(CtMethod m) throws CannotCompileException, NotFoundException {
		// One-argument variants pass null as the message, so setStatus(404) calls
		// interceptor.setStatus(404, null).
		String secondParam = m.getParameterTypes().length > 1 ? "$1, $2" : "$1, null";
		m.insertBefore(" if (" + _interceptor + " != null) { " + "   " + _interceptor + ".setStatus(" + secondParam + "); " + " } ");
	}

	private void insertSetContentLengthBefore(CtMethod m, String conversion) throws CannotCompileException, NotFoundException {
		StringBuilder sb = new StringBuilder();
		sb.append("if (").append(_interceptor).append(" != null) {");
		// $1 is widened to long; for setContentLength(1024), a returned 1024L is written back as
		// $1, and a null result skips the original call.
		sb.append("  Long result = ").append(_interceptor).append(".setContentLength((long)$1);");
		sb.append("  if (result != null) {");
		sb.append("    $1 = result.").append(conversion).append(";");
		sb.append("  } else {");
		sb.append("    return;");
		sb.append("  }");
		sb.append("}");
		m.insertBefore(sb.toString());
	}

	/**
	 * Builds the delegation snippet only for org.apache.catalina.connector.Response and returns ""
	 * for every other class.
	 */
	private String getTomcatDelegate(ClassPool cp, CtClass clazz, String delegate) {
		// TODO: generify
		if ("org.apache.catalina.connector.Response".equals(clazz.getName())) {
			cp.importPackage("java.lang.reflect");

			StringBuilder sb = new StringBuilder();
			// Scans the runtime subclass's declared fields for one of the Response type; the
			// delegate ends with return, so the first non-null field wins.
			sb.append("  if (this.getClass() != %ResponseClass%.class) {");
			sb.append("     Field[] fld_ = this.getClass().getDeclaredFields();");
			sb.append("     for (int i=0; i<fld_.length; i++) {");
			sb.append("       if (fld_[i].getType() == %ResponseClass%.class) {");
			sb.append("         fld_[i].setAccessible(true);");
			sb.append("         %ResponseClass% inner_ = (%ResponseClass%) fld_[i].get(this);");
			sb.append("         if (inner_ != null) {");
			sb.append("           ").append(delegate);
			sb.append("        } ");
			sb.append("      } ");
			sb.append("    } ");
			sb.append("  } ");

			return sb.toString().replaceAll("%ResponseClass%", clazz.getName());

		} else {
			return "";
		}

	}

	private String handleOutputStream(String field) {
		if (field == null) {
			return "";
		}

		// Stripping non-word characters gives a distinct local name per expression, for example
		// "_connection.getOutputStream()" becomes "__xr___connectiongetOutputStream".
		String localName = "__xr__" + field.replaceAll("\\W", "");

		StringBuilder sb = new StringBuilder();
		sb.append("  java.io.OutputStream ").append(localName).append(" = ").append(field).append(";");
		sb.append("  if (").append(localName).append(" != null && ").append(localName).append(" instanceof RebelOutputStream) {");
		sb.append("    if (wrapper == null) { ((RebelOutputStream) ").append(localName).append(").__xr__setInjectionManager(null); } ");
		sb.append("    else { ((RebelOutputStream) ").append(localName).append(").__xr__setInjectionManager(wrapper.getInjectionManager()); } ");
		sb.append("  }");

		return sb.toString();
	}

	/**
	 * Holds, per recognized container, the source expressions the generated code uses to read the
	 * response's output stream, secondary stream and writer; null means that container has none.
	 */
	private static final class ServerInfo {
		final CtClass ctClass;
		final String outputInit;
		final String secondaryOutputStreamInit;
		final String writerInit;
		final boolean isUnknownContainer;

		ServerInfo(CtClass ctClass) {
			this.ctClass = ctClass;
			if (isUndertow()) {
				logger.info("this is Undertow");
				this.outputInit = "servletOutputStream";
				this.secondaryOutputStreamInit = null;
				this.writerInit = "writer";
				this.isUnknownContainer = false;
			} else if (isWas()) {
				logger.info("this is WAS");
				this.outputInit = "_rawOut";
				this.secondaryOutputStreamInit = "_bufferedOut";
				this.writerInit = null;
				this.isUnknownContainer = false;
			} else if (isCatalina()) {
				logger.info("this is Catalina");
				this.outputInit = "outputBuffer";
				this.secondaryOutputStreamInit = null;
				this.writerInit = null;
				this.isUnknownContainer = false;
			} else if (isWeblogic()) {
				logger.info("this is Weblogic");
				this.outputInit = "outputStream"; //TODO: check
				this.secondaryOutputStreamInit = null;
				this.writerInit = null;
				this.isUnknownContainer = false;
			} else if (isJetty() || isJetty6()) {
				logger.info("this is Jetty");
				String outputInit;
				String secondaryOutputStreamInit;
				// Jetty 9 is told apart by an _out field; otherwise the stream is read through
				// _connection.getOutputStream().
				if (isJetty9()) {
					outputInit = "_out";
					secondaryOutputStreamInit = null;
				} else {
					outputInit = "_connection.getOutputStream()";
					secondaryOutputStreamInit = null;
				}
				this.outputInit = outputInit;
				this.secondaryOutputStreamInit = secondaryOutputStreamInit;

				this.writerInit = "_writer";
				this.isUnknownContainer = false;
			} else if (isResin()) {
				logger.info("this is Resin");
				this.outputInit = "_responseStream"; //TODO: check for XrOnClose
				this.secondaryOutputStreamInit = null;
				this.writerInit = null; //TODO: check if exists!
				this.isUnknownContainer = false;
			} else {
				// Then we do not know proper field names
				logger.info("Unknown container: " + ctClass.getName());
				// The placeholders are never compiled, because process returns when
				// isUnknownContainer is set.
				this.outputInit = "";
				this.secondaryOutputStreamInit = null;
				this.writerInit = null;
				this.isUnknownContainer = true;
			}
		}

		private boolean isUndertow() {
			return ctClass.getName().equals("io.undertow.servlet.spec.HttpServletResponseImpl");
		}

		private boolean isWas() {
			return ctClass.getName().equals("com.ibm.ws.webcontainer.srt.SRTServletResponse");
		}

		private boolean isCatalina() {
			return ctClass.getName().equals("org.apache.catalina.connector.Response") // CATALINA
					|| ctClass.getName().equals("org.apache.coyote.tomcat5.CoyoteResponse"); // TOMCAT 5
		}

		private boolean isWeblogic() {
			return ctClass.getName().equals("weblogic.servlet.internal.ServletResponseImpl"); // WEBLOGIC
		}

		private boolean isJetty() {
			return ctClass.getName().equals("org.eclipse.jetty.server.Response"); // JETTY
		}

		private boolean isJetty6() {
			return ctClass.getName().equals("org.mortbay.jetty.Response"); // JETTY-6
		}

		private boolean isJetty9() {
			// Jetty 9's org.eclipse.jetty.server.Response has been slightly changed and it has field named _out.
			try {
				// getField also finds inherited fields, so an _out field declared in a superclass
				// counts as well.
				ctClass.getField("_out");
				return true;
			} catch (NotFoundException ex) {
				return false;
			}
		}

		private boolean isResin() {
			return ctClass.getName().equals("com.caucho.server.http.HttpServletResponseImpl"); //RESIN
		}

	}

}
