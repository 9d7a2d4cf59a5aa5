/*
 * Adds the XrHttpServerRequestSetContent interface to the class it processes, by passing that
 * interface to the InterfaceAddingCBP constructor. VertxPatcher registers it for
 * HttpServerRequest, which makes the cast in RouterCBP's generated handler possible.
 */
package com.talnolio.xrebel.reqint.vertx;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.reqint.sdk.vertx.XrHttpServerRequestSetContent;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class XrHttpServerRequestSetContentCBP extends InterfaceAddingCBP {
  public XrHttpServerRequestSetContentCBP() {
    super(XrHttpServerRequestSetContent.class);
  }

  @Override
  protected void addInterface(ClassPool cp, CtClass cc) throws NotFoundException, CannotCompileException {
    // The override only delegates, so the behaviour is the same as the base class's.
    super.addInterface(cp, cc);
  }
}
