/*
 * Patches the getDefault method of the given class. On threads whose name contains "xrebel", a
 * default-factory result is replaced by a new instance of the first JSSE implementation class the
 * pool can load. Any change getDefault made to the class's static SSLSocketFactory field is
 * undone. The factory field and the boolean flag field are found by their types, not their names.
 * Any failure while patching is logged at debug level, and process returns normally.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;

import javax.net.ssl.SSLSocketFactory;

public class SSLSocketFactoryTransform extends AbstractBytecodeTransformer {

	private static final Logger log = LoggerFactory.getLogger("SSLTransforms");

	@Override
	public void process(ClassPool pool, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
		try {
			String socketFactory = findSocketFactoryField(clazz);
			String factoryInit = findStaticFlagFieldName(clazz);

			// The local variable must exist before the inserted code is compiled, because the
			// before block writes it and the after block reads it.
			clazz.getDeclaredMethod("getDefault").addLocalVariable("oldFactory", pool.get(SSLSocketFactory.class.getName()));

			clazz.getDeclaredMethod("getDefault").insertBefore(buildSaveFactoryCode(socketFactory));
			clazz.getDeclaredMethod("getDefault").insertAfter(buildRestoreFactoryCode(socketFactory, factoryInit, pool));
		} catch(Exception e) {
			log.debug("Failed to patch SSLSocketFactory", e);
		}
	}

	private String buildSaveFactoryCode(String socketFactory) {
		return "oldFactory = " + socketFactory + ";";
	}

	private String buildRestoreFactoryCode(String socketFactory, String factoryInit, ClassPool pool) {
		String factoryImplName = findSslSocketFactoryImpl(pool);

		// Runs after getDefault returns, with $_ holding its result; other threads get the result
		// and the static state exactly as getDefault left them.
		return "String threadName = Thread.currentThread().getName();" +
			"if(threadName != null && threadName.contains(\"xrebel\")) {" +
			"  if($_.getClass().isAssignableFrom(javax.net.ssl.DefaultSSLSocketFactory.class)) {    " +
			buildFactoryReplacement(factoryImplName) +
			"    if(" + socketFactory + " != oldFactory) {" +
			"      " + factoryInit + " = false;" +
			"      " + socketFactory + " = oldFactory;" +
			"    }" +
			"  }" +
			"}";
	}

	private String buildFactoryReplacement(String factoryImplName) {
		// When no implementation class is found, only the field restore is generated and the
		// returned factory is kept.
		if(factoryImplName == null) {
			return "";
		}
		return "    try {" +
			"      $_ = new " + factoryImplName + "();" +
			"    }" +
			"    catch (Exception ignore) {" +
			"    }";
	}

	// first of the known implementation classes that the pool can find
	private String findSslSocketFactoryImpl(ClassPool pool) {
		for(String candidate : new String[]{
			"sun.security.ssl.SSLSocketFactoryImpl",
			"com.ibm.jsse2.SSLSocketFactoryImpl",
			"com.sun.net.ssl.internal.ssl.SSLSocketFactoryImpl"
		}) {
			try {
				pool.get(candidate);
				return candidate;
			} catch (NotFoundException ignore) {
			}
		}
		return null;
	}

	/**
	 * Returns an empty string when no field's type name contains javax.net.ssl.SSLSocketFactory.
	 * The inserted source then fails to compile, and the failure lands in the catch in process.
	 */
	private String findSocketFactoryField(CtClass clazz) {
		String result = "";
		for(CtField field : clazz.getDeclaredFields()) {
			try {
				if(field.getType().getName().contains(SSLSocketFactory.class.getName())) {
					result = field.getName();
					break;
				}
			} catch (NotFoundException e) {
			}
		}
		return result;
	}

	private String findStaticFlagFieldName(CtClass clazz) {
		String result = "";
		for(CtField field : clazz.getDeclaredFields()) {
			if(field.getFieldInfo().toString().split(" ")[1].contains("Z")) {
				int mod = field.getModifiers();
				if(Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
					result = field.getName();
					break;
				}
			}
		}
		return result;
	}

}
