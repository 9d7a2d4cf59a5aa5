/*
 * Makes a connection class implement HttpClient3Connection through InterfaceAddingCBP and adds
 * __xr__getPort. That method returns the port of the socket from getSocket() when the socket is
 * non-null, and otherwise the value of the class's own getPort().
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3Connection;

public class HttpClient3ConnectionInstrumenter extends InterfaceAddingCBP {

  public HttpClient3ConnectionInstrumenter() {
    super(HttpClient3Connection.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass clazz) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, clazz);

    // The method is compiled against clazz, so getSocket and getPort must be callable there or
    // CtMethod.make throws CannotCompileException.
    clazz.addMethod(CtMethod.make(""
      + "public int __xr__getPort() {"
      + "  if (getSocket() != null) {"
      + "    return getSocket().getPort();"
      + "  }"
      + "  return getPort();"
      + "}"
    , clazz));
  }

}
