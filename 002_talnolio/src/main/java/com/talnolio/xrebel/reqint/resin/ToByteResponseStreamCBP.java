/*
 * Turns the response byte stream into a RebelOutputStream whose output an injection manager can
 * rewrite. A setter stores the manager in an added field; until it is called the field is null and
 * both hooks pass data through unchanged. Bytes are filtered at the start of write(byte[], int,
 * int), and chars are filtered where flushCharBuffer hands its char buffer to _toByte.
 */
package com.talnolio.xrebel.reqint.resin;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;

public class ToByteResponseStreamCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader l, CtClass c) throws NotFoundException, CannotCompileException {
		cp.importPackage("com.talnolio.xrebel.sdk.http");
		cp.importPackage(InjectionManager.class.getPackage().getName());

		CtClass outputStream = cp.get(RebelOutputStream.class.getName());
		c.addInterface(outputStream);

		// Starts null and is set only through the added __xr__setInjectionManager method.
		CtField injectionManagerField = CtField.make("private InjectionManager __xr__injectionManager = null;", c);
		c.addField(injectionManagerField);

		CtMethod setInjectionManagerMethod = CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {"
			+ "  __xr__injectionManager = injection;"
			+ "}", c);
		c.addMethod(setInjectionManagerMethod);

		CtClass[] writeParams = new CtClass[3];
		writeParams[0] = cp.get(byte[].class.getName());
		writeParams[1] = cp.get("int");
		writeParams[2] = cp.get("int");
		CtMethod writeMethod = c.getDeclaredMethod("write", writeParams);
		StringBuilder sb = new StringBuilder();
		// Runs before the original write body. When the manager returns a replacement array, the
		// parameters are rebound to cover all of it (offset 0, length b.length); a null result
		// leaves the caller's arguments in place.
		sb.append("{")
			.append("  if (__xr__injectionManager != null) {")
			.append("    byte[] b = __xr__injectionManager.write($$);")
			.append("    if (b != null) {")
			.append("      $1 = b;")
			.append("      $2 = 0;")
			.append("      $3 = b.length;")
			.append("    }")
			.append("  }")
			.append("}");
		String body = sb.toString();
		writeMethod.insertBefore(body);

		CtMethod flushCharBufferMethod = c.getDeclaredMethod("flushCharBuffer");
		flushCharBufferMethod.instrument(new ExprEditor() {

			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				String method = m.getMethodName();
				// Each write call inside flushCharBuffer is replaced by source that performs
				// _toByte.write itself on _charBuffer with charLength chars, or on the manager's
				// replacement chars.
				if ("write".equals(method)) {
					StringBuilder sb = new StringBuilder();

					// use injectionManager on the char buffer
					sb.append("  int __xr__writeLength = 0; ");
					sb.append("  if (__xr__injectionManager != null) {");
					sb.append("    char[] __xr__buf = __xr__injectionManager.write(_charBuffer, 0, charLength);");
					sb.append("    if (__xr__buf != null) {");
					// The returned count is reduced by how much the manager grew the buffer, so
					// the caller sees a count in terms of the original charLength. For example, if
					// 10 chars are replaced by 15, diff is 5, and a write returning 15 yields 10.
					sb.append("      int __xr__diff = __xr__buf.length - charLength; ");
					sb.append("      __xr__writeLength = _toByte.write(this, __xr__buf, 0, __xr__buf.length);");
					sb.append("      __xr__writeLength -= __xr__diff; ");
					sb.append("    } else { ");
					sb.append("      __xr__writeLength = _toByte.write(this, _charBuffer, 0, charLength); ");
					sb.append("    } ");
					sb.append("  } else { ");
					sb.append("    __xr__writeLength = _toByte.write(this, _charBuffer, 0, charLength); ");
					sb.append(" } ");
					// $_ is the value the replaced call yields back to flushCharBuffer.
					sb.append(" $_ = __xr__writeLength;");
					String body = sb.toString();

					m.replace(body);
				}
			}
		});
	}
}
