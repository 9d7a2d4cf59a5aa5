/*
 * Adds the RebelOutputStream interface and an injection manager field, then picks one of two
 * setter strategies depending on whether a co field is declared. In the delegating case the
 * manager is forwarded to the object in co, which is cast to RebelOutputStream and so must
 * implement it at runtime. In the direct case the manager filters data at the entry of the write
 * methods.
 */
package com.talnolio.xrebel.reqint.undertow;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;

import java.nio.ByteBuffer;

/**
 * Makes Undertow's servlet output stream a {@link RebelOutputStream}. If the stream
 * has a {@code co} field, the injection manager is handed to it; otherwise the
 * {@code write(byte[], int, int)} and {@code write(ByteBuffer[])} methods pass their
 * data through the injection manager.
 */
public final class ServletOutputStreamImplCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass c) throws NotFoundException, CannotCompileException {

		cp.importPackage("com.talnolio.xrebel.sdk.http");

		CtClass rebelOutputStream = cp.get(RebelOutputStream.class.getName());
		c.addInterface(rebelOutputStream);

		// Null until __xr__setInjectionManager stores a manager; the write hooks added by the
		// direct path read it and pass data through unchanged while it is null.
		CtField injectionManagerField = CtField.make("private InjectionManager __xr__injectionManager = null;", c);
		c.addField(injectionManagerField);

		// getDeclaredField throws NotFoundException when there is no co field, and that selects
		// the direct path.
		try {
			CtField field = c.getDeclaredField("co");
			addDelegatingInjectionSetter(field, c);
		} catch (NotFoundException e) {
			addInjectionSetter(cp, c);
		}
	}

	/**
	 * The generated setter casts the given field to RebelOutputStream and forwards the manager, so
	 * the stream behind that field does the filtering; the field name comes from the CtField.
	 */
	private void addDelegatingInjectionSetter(CtField field, CtClass c) throws CannotCompileException, NotFoundException {
		CtMethod setInjectionManagerMethod = CtMethod.make(
				"public void __xr__setInjectionManager(InjectionManager injection) { "
				+ "  RebelOutputStream jrCo = (RebelOutputStream) " + field.getName() + "; "
				+ "  jrCo.__xr__setInjectionManager(injection); "
				+ "}",
				c);
		c.addMethod(setInjectionManagerMethod);
	}

	/**
	 * Adds a setter that stores the manager, then hooks write(byte[], int, int), which is required
	 * and throws NotFoundException if absent, and write(ByteBuffer[]), which is optional.
	 */
	private void addInjectionSetter(ClassPool cp, CtClass c) throws CannotCompileException, NotFoundException {
		CtMethod setInjectionManagerMethod = CtMethod.make(
			"public void __xr__setInjectionManager(InjectionManager injection) {"
			+ "  __xr__injectionManager = injection;"
			+ "}"
			, c);
		c.addMethod(setInjectionManagerMethod);

		CtClass[] writeParams = new CtClass[] {
			cp.get(byte[].class.getName()),
			cp.get("int"),
			cp.get("int"),
		};
		CtMethod writeMethod = c.getDeclaredMethod("write", writeParams);
		// When the manager returns a replacement, the arguments become the whole new array; a null
		// result keeps the caller's bytes, offset and length.
		final String body = "{"
			+ "  if (__xr__injectionManager != null) {"
			+ "    byte[] b = __xr__injectionManager.write($$); "
			+ "    if (b != null) {"
			+ "      $1 = b;"
			+ "      $2 = 0;"
			+ "      $3 = b.length;"
			+ "    }"
			+ "  }"
			+ "}";
		writeMethod.insertBefore(body);

		try {
			CtClass[] writeParams2 = new CtClass[] {
				cp.get(ByteBuffer.class.getName() + "[]")
			};
			CtMethod writeMethod2 = c.getDeclaredMethod("write", writeParams2);
			// Here a null result from the manager means nothing is written: the method returns
			// before its original body runs.
			final String body2 = "{"
				+ "  if (__xr__injectionManager != null) {"
				+ "    $1 = __xr__injectionManager.write($1); "
				+ "    if ($1 == null) return;"
				+ "  }"
				+ "}";
			writeMethod2.insertBefore(body2);

		} catch (NotFoundException e) {
			// no write(ByteBuffer[]) method to wrap
		}
	}
}
