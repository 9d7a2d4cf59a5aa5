/*
 * Adds the XrHttpServerRequest interface to a target class, leaving all of the work to
 * InterfaceAddingCBP.
 */
package com.talnolio.xrebel.reqint.micronaut;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerRequest;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class XrHttpServerRequestCBP extends InterfaceAddingCBP {

	public XrHttpServerRequestCBP() {
		super(XrHttpServerRequest.class);
	}

	/**
	 * Overrides only to call the superclass, so behaviour is the inherited one.
	 */
	@Override
    protected void addInterface(ClassPool pool, CtClass cc)
            throws NotFoundException, CannotCompileException {
		super.addInterface(pool, cc);
	}

}
