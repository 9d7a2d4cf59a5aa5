/*
 * Adds the XrClassLoader interface to the Equinox default class loader through InterfaceAddingCBP.
 * It also adds the __xr__findResourceLocally method, which forwards to findLocalResource on the
 * same class.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.clint.XrClassLoader;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class EquinoxClassLoaderInterfaceAdder extends InterfaceAddingCBP {
	
	public EquinoxClassLoaderInterfaceAdder() {
		super(XrClassLoader.class.getName(), true);
	}

	@Override
	protected void addInterface(ClassPool cp, CtClass clazz) throws NotFoundException, CannotCompileException {
		// The base class adds the interface first. The method body is compiled against clazz, so
		// findLocalResource must be visible on it or a superclass, or CtMethod.make throws
		// CannotCompileException.
		super.addInterface(cp, clazz);

		clazz.addMethod(CtMethod.make(
                "public java.net.URL __xr__findResourceLocally(String name) {" +
		        "  return findLocalResource(name);" + 
                "}", clazz));
	}
}
