/*
 * Instruments handleRequest of the web application class so that request-integration events
 * bracket the real request. The variant that calls isSecurityEnabled is copied under a prefixed
 * name with an extra boolean[] parameter. The before-request hook is inserted into that copy at
 * the source line of the call. The original method becomes a wrapper that allocates the flag,
 * calls the copy, and fires the finally event only if the flag shows the before hook completed.
 * Both hooks run with the web app's class loader as the thread context loader, and the previous
 * loader is restored afterwards.
 */
package com.talnolio.xrebel.reqint.websphere;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.AttributeInfo;
import com.talnolio.xrebel.bundled.javassist.bytecode.CodeAttribute;
import com.talnolio.xrebel.bundled.javassist.bytecode.MethodInfo;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.RootMethodDescriber;
import com.talnolio.xrebel.JavassistNames;

public class WebappCBP extends JavassistClassBytecodeProcessor {
	private static final Logger log = LoggerFactory.getLogger("XRebel");
	
	@Override
	public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
		cp.importPackage("com.talnolio.xrebel.sdk.request");
		cp.importPackage("com.talnolio.xrebel.sdk.servlet");
		instrumentHandleRequest(cp, clazz);
	}
	
	private void instrumentHandleRequest(ClassPool cp, CtClass clazz) throws CannotCompileException, NotFoundException {
		// The generated code names ThreadContextHelper without a package, so the package that
		// actually exists in the pool is imported.
		if (cp.getOrNull("com.ibm.ws.webcontainer.util.ThreadContextHelper") != null) {
			cp.importPackage("com.ibm.ws.webcontainer.util");
		} else {
			cp.importPackage("com.ibm.wsspi.webcontainer.util");
		}
		
		final String METHOD_NAME = "handleRequest";
		String origMethodName = JavassistNames.withXRebelPrefix(METHOD_NAME);
		// the before-request hook is inserted at the line of the isSecurityEnabled() call
		CtMethod securityMethod = findSecurityMethod(METHOD_NAME, clazz);
		// When no variant calls isSecurityEnabled, a warning has already been logged and the class
		// is left unmodified.
		if (securityMethod == null) return;
		
		CtMethod copy = CtNewMethod.copy(securityMethod, origMethodName, clazz, null);
		// A one-element array lets the anonymous editor hand the line number back. If several
		// calls exist, the last one visited wins.
		final int[] lineNumber = new int[1];
		copy.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if ("isSecurityEnabled".equals(m.getMethodName())) {
					lineNumber[0] = m.getLineNumber();
				}
			}
		});
		
		final int line = lineNumber[0];
		// The value is still 0 when no call was seen or it carries no line information. The copy
		// has not been added yet, so returning leaves the class unchanged.
		if (line == 0) {
			log.error("No isSecurityEnabled() invocation found in copied method " + clazz.getName() + "." + copy.getName() + "()");
			return;
		}
		
		// Flag passed into the copy; set once the before-request hook has run.
		final String LOCAL_VARIABLE_NAME = JavassistNames.withXRebelPrefix("beforeCalled");
		String oldCLName = "__oldCL";
		String clName = "__cl";
		
		// The added parameter becomes the last one, so its index equals the new parameter count.
		// For example, handleRequest(req, res) becomes (req, res, boolean[]) and the flag is read
		// from $3.
		copy.addParameter(cp.get(boolean[].class.getName()));
		clazz.addMethod(copy);
		
		copy.addLocalVariable(LOCAL_VARIABLE_NAME, cp.get(boolean[].class.getName()));
		copy.insertBefore(LOCAL_VARIABLE_NAME + " = $" + copy.getParameterTypes().length + ";");
		
		// insertAt places this block before the security-check line. If fireRawRequest returns
		// true, the copy returns here with the flag still false. The flag is set only after
		// fireBeforeRequest returns normally, so the wrapper fires the finally event only when a
		// before event was fired.
		StringBuilder code = new StringBuilder();
		code.append("{");
		code.append("  RequestIntegration __ri = RequestIntegrationFactory.getInstance();");
		code.append("  XrServletContext __sc = (XrServletContext) this;");
		code.append("  if (__ri.fireRawRequest(__sc, $1, $2))");
		code.append("    return;");
		code.append("  ClassLoader ").append(oldCLName).append(" = Thread.currentThread().getContextClassLoader();");
		code.append("  ClassLoader ").append(clName).append(" = getClassLoader();");
		code.append("  if (").append(clName).append(" == null) {");
		code.append("    ").append(oldCLName).append(" = null;");
		code.append("  }");
		code.append("  try {");
		code.append("    if (").append(clName).append(" != null) {");
		code.append("      ThreadContextHelper.setClassLoader(").append(clName).append(");");
		code.append("    }");
		// The root info is built from the qualified name of handleRequest, so it names the
		// original entry point rather than the prefixed copy.
		code.append("     __ri.fireBeforeRequest(__sc, $1, ").append(RootMethodDescriber.buildRootInfo(clazz, clazz.getName()+"."+METHOD_NAME)).append(");");
		code.append("  }");
		code.append("  finally {");
		code.append("    if (").append(oldCLName).append(" != null) {");
		code.append("      ThreadContextHelper.setClassLoader(").append(oldCLName).append(");");
		code.append("    }");
		code.append("  }");
		code.append("  ").append(LOCAL_VARIABLE_NAME).append("[0] = true;");
		code.append("}");
		copy.insertAt(line, code.toString());
		
		// drop the LocalVariableTypeTable attribute of the copied method
		MethodInfo method = copy.getMethodInfo();
		CodeAttribute codeAttribute = method.getCodeAttribute();
		AttributeInfo info = codeAttribute.getAttribute("LocalVariableTypeTable");
		// If the attribute is absent, getAttribute yields null, and removing null from the list
		// leaves it unchanged.
		codeAttribute.getAttributes().remove(info);
		
		code.setLength(0);
		code.append("{");
		// Each call gets a fresh flag, passed after the original arguments forwarded by $$.
		code.append("  boolean[] ").append(LOCAL_VARIABLE_NAME).append(" = new boolean[1];");
		code.append("  try {");
		code.append("    ").append(origMethodName).append("($$, ").append(LOCAL_VARIABLE_NAME).append(");");
		code.append("  }");
		code.append("  finally {");
		code.append("    RequestIntegration __ri = RequestIntegrationFactory.getInstance();");
		code.append("    XrServletContext __sc = (XrServletContext) this;");
		code.append("    ClassLoader ").append(oldCLName).append(" = Thread.currentThread().getContextClassLoader();");
		code.append("    ClassLoader ").append(clName).append(" = getClassLoader();");
		code.append("    if (").append(clName).append(" == null)");
		code.append("      ").append(oldCLName).append(" = null;");
		// A false flag means the request was handled as raw, or the copy failed before the hook
		// completed. In either case no finally event fires, which keeps the events paired.
		code.append("    if (").append(LOCAL_VARIABLE_NAME).append("[0]) {");
		code.append("      try {");
		code.append("        if (").append(clName).append(" != null) {");
		code.append("          ThreadContextHelper.setClassLoader(").append(clName).append(");");
		code.append("        }").append(" ");
		code.append("        __ri.fireRequestFinally(__sc);");
		code.append("      }");
		code.append("      finally {");
		code.append("        if (").append(oldCLName).append(" != null)");
		code.append("          ThreadContextHelper.setClassLoader(").append(oldCLName).append(");");
		code.append("      }");
		code.append("    }");
		code.append("  }");
		code.append("}");
		securityMethod.setBody(code.toString());
	}
	
	private CtMethod findSecurityMethod(String name, CtClass clazz) throws NotFoundException, CannotCompileException {
		// Methods whose names carry a double-underscore prefix are preferred, and the plain name
		// is used only when none exist. Among overloads, the first one that contains an
		// isSecurityEnabled call is returned.
		CtMethod[] methods = clazz.getDeclaredMethods("__" + name);
		if (methods.length == 0) {
			methods = clazz.getDeclaredMethods(name);
		}
		
		for (CtMethod m : methods) {
			final boolean[] found = new boolean[1];
			// The editor replaces nothing, so this instrument call only scans the method's calls.
			m.instrument(new ExprEditor() {
				@Override
				public void edit(MethodCall m) throws CannotCompileException {
					if ("isSecurityEnabled".equals(m.getMethodName())) {
						found[0] = true;
					}
				}
			});
			if (found[0]) {
				return m;
			}
		}
		
		log.warn("No isSecurityEnabled() invocation found in any " + clazz.getName() + "." + name + "()");
		return null;
	}
}
