/*
 * Makes a servlet output stream implementation a RebelOutputStream so that an injection manager
 * can be attached and rewrite the response bytes. process adds the interface and an
 * injection-manager field, then chooses one of two strategies. If the class has a field co, the
 * setter forwards the manager to that object. Otherwise the stream stores the manager itself, and
 * its writeStream and write methods are rewritten to pass data through it. While no manager is
 * set, the rewritten methods write exactly what they did before.
 */
package com.talnolio.xrebel.reqint.weblogic;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;
import com.talnolio.xrebel.JavassistNames;

import java.io.InputStream;

public final class ServletOutputStreamImplCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws NotFoundException, CannotCompileException {
		cp.importPackage("com.talnolio.xrebel.sdk.http");
		cp.importPackage(RebelOutputStream.class.getPackage().getName());
		clazz.addInterface(cp.get(RebelOutputStream.class.getName()));
		
		String code = "private InjectionManager __xr__injectionManager = null;";
		clazz.addField(CtField.make(code, clazz));
		
		try {
			// getDeclaredField throws NotFoundException when co is absent, and that exception is
			// what selects the wrapper strategy.
			CtField co = clazz.getDeclaredField("co");
			addFieldAccessor(co, clazz);
		} catch (NotFoundException nfe) {
			addWrapperSupport(cp, clazz);
		}
	}
	
	private void addFieldAccessor(CtField field, CtClass clazz) throws CannotCompileException, NotFoundException {
		// The setter assumes the object held in co implements RebelOutputStream. If it does not,
		// the call fails with ClassCastException at run time.
		String code = "public void __xr__setInjectionManager(InjectionManager injection) { " +
			"  RebelOutputStream jrCo = (RebelOutputStream) " + field.getName() + "; " +
			"  jrCo.__xr__setInjectionManager(injection); " +
			"}";
		CtMethod method = CtMethod.make(code, clazz);
		clazz.addMethod(method);
	}
	
	private void addWrapperSupport(ClassPool cp, CtClass clazz) throws CannotCompileException, NotFoundException {
		String code = "public void __xr__setInjectionManager(InjectionManager injection) { " +
			"  __xr__injectionManager = injection;" +
			"}";
		CtMethod method = CtMethod.make(code, clazz);
		clazz.addMethod(method);
		
		// The InputStream argument is replaced with the manager's proxy before the original body
		// reads from it.
		code = "{ " +
			"  if (__xr__injectionManager != null) { " +
			"    $1 = __xr__injectionManager.getProxy($1); " +
			"  } "+
			"}";
		CtMethod m = clazz.getDeclaredMethod("writeStream", cp.get(new String[]{InputStream.class.getName(), "int"}));
		m.insertBefore(code);
		
		CtMethod m2 = clazz.getDeclaredMethod("write", cp.get(new String[]{"int"}));
		String origName2 = JavassistNames.withXRebelPrefix(m2.getName());
		// The original write(int) is kept under a prefixed name so the new body can emit bytes
		// without re-entering the injection logic.
		clazz.addMethod(CtNewMethod.copy(m2, origName2, clazz, null));
		
		// The manager may return several bytes for one input byte, and each is written through the
		// copy. For example, a returned array of three bytes produces three calls. A null result
		// writes nothing for that byte.
		code = "{ " +
			"  if (__xr__injectionManager != null) { " +
			"    byte[] b = __xr__injectionManager.write($1); " +
			"    if (b != null) { " +
			"      for (int i = 0; i < b.length; i++) { " +
			"        " + origName2 + "((int)b[i]); " +
			"      } " +
			"    } " +
			"  } else { " +
			"    " + origName2 + "($$); " +
			"  } " +
			"}";
		
		m2.setBody(code);
		
		CtMethod m4 = clazz.getDeclaredMethod("write", cp.get(new String[]{byte[].class.getName(), "int", "int"}));
		// The array overload is patched in place. A non-null replacement array makes the original
		// body write all of it from offset 0. Otherwise the original arguments pass through
		// unchanged.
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
		m4.insertBefore(code);
	}
}
