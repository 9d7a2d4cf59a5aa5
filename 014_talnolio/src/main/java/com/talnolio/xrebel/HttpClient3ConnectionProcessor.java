/*
 * Makes an HttpClient 3 connection class implement HttpClient3Connection and gives it a generated
 * __xr__getPort method. That method returns the open socket's port when a socket exists, and
 * otherwise the value of the class's own getPort().
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3Connection;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class HttpClient3ConnectionProcessor extends InterfaceAddingCBP {

  public HttpClient3ConnectionProcessor() {
    super(HttpClient3Connection.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    // The superclass adds the interface first. The generated method relies on getSocket() and
    // getPort() existing on the target class when it is compiled.
    super.addInterface(pool, cc);
    cc.addMethod(CtMethod.make(
      "public int __xr__getPort() {" +
        "  if (getSocket() != null) { " +
        "    return getSocket().getPort();" +
        "  }" +
        "  return getPort();" +
      "}", cc));
  }
}
