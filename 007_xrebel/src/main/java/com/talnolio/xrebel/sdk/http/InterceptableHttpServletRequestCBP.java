/*
 * Patches a servlet request class so each request can carry an optional interceptor that replaces
 * header values, the input stream and the reader after the original methods compute them. process
 * treats the prefixed field as a marker and skips a class that already has it. Otherwise it adds
 * the field, a setter and a getter, declares InterceptableHttpServletRequest, and appends code to
 * four accessors. While the field is null, the patched accessors return their original results.
 */
package com.talnolio.xrebel.sdk.http;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.JavassistNames;

public final class InterceptableHttpServletRequestCBP extends JavassistClassBytecodeProcessor {

	private static final String _interceptor = JavassistNames.withXRebelPrefix("interceptor");

	@Override
	public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
		// If field already exists, we don't need to patch again
		try {
			clazz.getField(_interceptor);
			return;
		} catch (NotFoundException ex) {
			//ignore
		}
		clazz.addField(CtField.make("private " + HttpServletRequestInterceptor.class.getName() + " " + _interceptor + " = null;", clazz));
		// Add getters and setters
		clazz.addMethod(CtMethod.make(
				"public void setXRebelInterceptor(" + HttpServletRequestInterceptor.class.getName() + " i) {"
				+ "  " + _interceptor + " = i;"
				+ "}", clazz));

		clazz.addMethod(CtMethod.make(
				"public " + HttpServletRequestInterceptor.class.getName() + " getXRebelInterceptor() {"
				+ "  return " + _interceptor + ";"
				+ "}", clazz));

		clazz.addInterface(cp.get(InterceptableHttpServletRequest.class.getName()));

		// insertAfter code sees the original return value as $_ and the header name as $1, and the
		// interceptor's result replaces $_; a missing method throws NotFoundException out of
		// process.
		clazz.getDeclaredMethod("getHeader", cp.get(new String[]{String.class.getName()})).insertAfter("if (" + _interceptor + " != null) { $_ = " + _interceptor + ".getHeader($_,$1); }");
		clazz.getDeclaredMethod("getHeaders", cp.get(new String[]{String.class.getName()})).insertAfter("if (" + _interceptor + " != null) { $_ = " + _interceptor + ".getHeaders($_,$1); }");
		// The cast makes the interceptor's result fit the ServletInputStream return type of
		// getInputStream.
		clazz.getDeclaredMethod("getInputStream").insertAfter("if (" + _interceptor + " != null) { $_ = (javax.servlet.ServletInputStream)" + _interceptor + ".getInputStream($_); }");
		clazz.getDeclaredMethod("getReader").insertAfter("if (" + _interceptor + " != null) { $_ = " + _interceptor + ".getReader($_); }");
	}
}
