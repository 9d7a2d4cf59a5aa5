/*
 * Makes the SRT output stream a RebelOutputStream whose output an attached injection manager can
 * rewrite. process adds the manager field first. A DuplicateMemberException at that step marks a
 * class that was already processed and ends the work. The hooks then add the setter and patch the
 * write overloads. write(int) goes through a prefixed copy, while the array, char-array and String
 * overloads have their arguments swapped before the original body runs.
 */
package com.talnolio.xrebel.reqint.websphere;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;
import com.talnolio.xrebel.JavassistNames;

public final class SRTOutputStreamCBP extends JavassistClassBytecodeProcessor {
	
	@Override
	public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
		cp.importPackage("com.talnolio.xrebel.sdk.http");
		
		try {
			String code = "private InjectionManager __xr__injectionManager = null;";
			CtField field = CtField.make(code, clazz);
			clazz.addField(field);
		} catch (DuplicateMemberException dm) {
			// field already present: the class has already been instrumented
			return;
		}
		
		// The interface and hooks are added only after the field is added, so a second pass
		// neither re-adds the interface nor patches the methods twice.
		clazz.addInterface(cp.get(RebelOutputStream.class.getName()));
		addInjectionHooks(cp, clazz);
	}
	
	private void addInjectionHooks(ClassPool cp, CtClass clazz) throws CannotCompileException, NotFoundException {
		String code = "public void __xr__setInjectionManager(InjectionManager injection) { " +
			"  __xr__injectionManager = injection; " +
			"}";
		CtMethod m = CtMethod.make(code, clazz);
		clazz.addMethod(m);
		
		// write(int)
		CtMethod m1 = clazz.getDeclaredMethod("write", cp.get(new String[]{"int"}));
		String origName1 = JavassistNames.withXRebelPrefix(m1.getName());
		// The copy keeps the original single-byte write so the new body can emit the manager's
		// bytes without looping back through itself.
		clazz.addMethod(CtNewMethod.copy(m1, origName1, clazz, null));
		
		// A null result from the manager falls back to writing the original byte, while an empty
		// returned array writes nothing for it.
		code = "{ " +
			"  if (__xr__injectionManager != null) { " +
			"    byte[] b = __xr__injectionManager.write($1); " +
			"    if (b != null) { " +
			"      for (int i = 0; i < b.length; i++) { " +
			"        " + origName1 + "((int)b[i]); " +
			"      } " +
			"    } else { " +
			"      " + origName1 + "($$); " +
			"    } " +
			"  } else { " +
			"    " + origName1 + "($$); " +
			"  } " +
			"}";
		m1.setBody(code);
		
		// write(byte[], int, int)
		CtMethod m2 = clazz.getDeclaredMethod("write", cp.get(new String[]{byte[].class.getName(), "int", "int"}));
		// A non-null replacement rewrites all three arguments so the whole returned array is
		// written. For example, write(buf, 10, 2) with a 5-byte replacement becomes write(b, 0,
		// 5).
		code = "{ " +
			"  if (__xr__injectionManager != null) { " +
			"    byte[] b = __xr__injectionManager.write($$); " +
			"    if (b != null) { " +
			"      $1 = b; " +
			"      $2 = 0; " +
			"      $3 = b.length; " +
			"    } " +
			"  } "+
			"}";
		m2.insertBefore(code);
		
		// The char[] and String overloads are optional. When one is missing, the caught
		// NotFoundException skips its hook and the method is still processed.
		try {
			// write(char[], int, int)
			CtMethod m3 = clazz.getDeclaredMethod("write", cp.get(new String[]{char[].class.getName(), "int", "int"}));
			code = "{ " +
				"  if (__xr__injectionManager != null) { " +
				"    char[] b = __xr__injectionManager.write($$); " +
				"    if (b != null) { " +
				"      $1 = b; " +
				"      $2 = 0; " +
				"      $3 = b.length; " +
				"    } " +
				"  }"+
				"}";
			m3.insertBefore(code);
		} catch (NotFoundException nfe) {}
		
		try {
			// write(String, int, int)
			CtMethod m4 = clazz.getDeclaredMethod("write", cp.get(new String[]{String.class.getName(), "int", "int"}));
			// Same argument swap as for the arrays, with the length taken from length() of the
			// returned String.
			code = "{ " +
				"  if (__xr__injectionManager != null) { " +
				"    String b = __xr__injectionManager.write($$); " +
				"    if (b != null) { " +
				"      $1 = b; " +
				"      $2 = 0; " +
				"      $3 = b.length(); " +
				"    } " +
				"  }"+
				"}";
			m4.insertBefore(code);
		} catch (NotFoundException nfe) {}
	}
}
