/*
 * Adds the XrHttpServerResponse interface to a target class through InterfaceAddingCBP, with no
 * behaviour of its own.
 */
package com.talnolio.xrebel.reqint.micronaut;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class XrHttpServerResponseCBP extends InterfaceAddingCBP {

	public XrHttpServerResponseCBP() {
		super(XrHttpServerResponse.class);
	}

	/**
	 * Overrides process rather than addInterface, but only calls the superclass, so the inherited
	 * steps run as they are.
	 */
	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass cc)
			throws CannotCompileException, NotFoundException {
		super.process(pool, loader, cc);
	}
}
