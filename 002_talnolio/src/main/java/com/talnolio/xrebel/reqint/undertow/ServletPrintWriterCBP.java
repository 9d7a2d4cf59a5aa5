/*
 * The write(CharBuffer) body is moved into a prefixed copy, and its own body becomes a filter that
 * calls that copy. The char-array and string write overloads, when present, are rewritten to wrap
 * their range as a CharBuffer and call write(CharBuffer), so all three share one filter. The
 * manager is held in an added field set by __xr__setInjectionManager.
 */
package com.talnolio.xrebel.reqint.undertow;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.RebelWriter;
import com.talnolio.xrebel.JavassistNames;

/**
 * Makes Undertow's PrintWriter a {@link RebelWriter}: {@code write(CharBuffer)} passes
 * its data through the injection manager, and the array and string {@code write()}
 * methods are routed to it.
 */
public class ServletPrintWriterCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass c) throws NotFoundException, CannotCompileException {
		cp.importPackage("com.talnolio.xrebel.sdk.http");

		CtClass rebelWriter = cp.get(RebelWriter.class.getName());
		c.addInterface(rebelWriter);

		CtField injectionManagerField = CtField.make("private InjectionManager __xr__injectionManager = null;", c);
		c.addField(injectionManagerField);

		wrapWriteMethods(cp, c);
	}

	private void wrapWriteMethods(ClassPool cp, CtClass c) throws CannotCompileException, NotFoundException {
		CtMethod setInjectionManagerMethod = CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {"
				+ "  __xr__injectionManager = injection;"
				+ "}",
				c);
		c.addMethod(setInjectionManagerMethod);

		cp.importPackage("java.nio");
		// write(CharBuffer) is required; if it is missing, NotFoundException propagates out of
		// process.
		CtMethod writeMethod = c.getDeclaredMethod("write", cp.get(new String[] { "java.nio.CharBuffer" }));
		String otherWriteMethodName = JavassistNames.withXRebelPrefix(writeMethod.getName());
		// The original body is copied under the prefixed name before setBody overwrites it.
		CtMethod copy = CtNewMethod.copy(writeMethod, otherWriteMethodName, c, null);
		c.addMethod(copy);
		// A null or empty result from the manager skips the write entirely; otherwise the possibly
		// replaced buffer goes to the original body. Without a manager the buffer passes through
		// unchanged.
		final String body = "{"
			+ "  if (__xr__injectionManager != null) {"
			+ "    $1 = __xr__injectionManager.write($1); "
			+ "    if ($1 == null || $1.length() == 0) return;"
			+ "  }"
			+ otherWriteMethodName + "($1); "
			+ "}";
		writeMethod.setBody(body);

		// Each overload is optional, and a missing one is skipped silently.
		try {
			CtMethod writeArrayMethod = c.getDeclaredMethod("write", cp.get(new String[] { char[].class.getName(), "int", "int" }));
			writeArrayMethod.setBody("{"
				+ "  CharBuffer cb = CharBuffer.wrap($1, $2, $3);"
				+ "  write(cb);"
				+ "}");
		} catch (NotFoundException e) {
		}

		try {
			CtMethod writeStringMethod = c.getDeclaredMethod("write", cp.get(new String[] { String.class.getName(), "int", "int" }));
			// CharBuffer.wrap on a CharSequence takes start and end, so the length $3 becomes the
			// end $2 + $3. For example, offset 2 and length 5 wraps chars 2 up to 7, exclusive,
			// whereas the char[] wrap above takes offset and length directly.
			writeStringMethod.setBody("{"
				+ "  CharBuffer cb = CharBuffer.wrap($1, $2, $2 + $3);"
				+ "  write(cb);"
				+ "}");
		} catch (NotFoundException e) {
		}
	}
}
