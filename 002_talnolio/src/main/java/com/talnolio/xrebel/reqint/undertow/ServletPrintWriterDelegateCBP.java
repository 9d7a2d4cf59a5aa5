/*
 * Adds the RebelWriter interface through InterfaceAddingCBP, plus a setter that forwards the
 * injection manager to the object in the servletPrintWriter field after casting it to RebelWriter.
 * The filtering itself is done by that writer.
 */
package com.talnolio.xrebel.reqint.undertow;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.http.RebelWriter;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class ServletPrintWriterDelegateCBP extends InterfaceAddingCBP {

	public ServletPrintWriterDelegateCBP() {
		super(RebelWriter.class.getName(), true);
	}

	@Override
	protected void addInterface(ClassPool cp, CtClass c) throws NotFoundException, CannotCompileException {
		// Imported before the generated setter is compiled, so its source can name
		// InjectionManager and RebelWriter without full qualification.
		cp.importPackage("com.talnolio.xrebel.sdk.http");

		super.addInterface(cp, c);

		CtMethod setInjectionManagerMethod = CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {"
				+ "  ((RebelWriter)servletPrintWriter).__xr__setInjectionManager(injection);"
				+ "}",
				c);
		c.addMethod(setInjectionManagerMethod);
	}
}
