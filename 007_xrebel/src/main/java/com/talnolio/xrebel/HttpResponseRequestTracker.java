/*
 * Makes a response class implement XrIoHttpResponse and gives it a private field with a setter and
 * a getter, so the request that produced a response can be attached to it. The field is added
 * first because both methods reference it, and the getter returns null until __xr__setRequest is
 * called.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpResponse;

public class HttpResponseRequestTracker extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    clazz.addInterface(pool.get(XrIoHttpResponse.class.getName()));

    clazz.addField(CtField.make("private " + XrIoHttpRequest.class.getName()+ " __xr__request;", clazz));
    clazz.addMethod(CtMethod.make(""
      + "public final void __xr__setRequest(" + XrIoHttpRequest.class.getName() + " request) {"
      + "  __xr__request = request;"
      + "}"
    , clazz));
    clazz.addMethod(CtMethod.make(""
      + "public final " + XrIoHttpRequest.class.getName() + " __xr__request() {"
      + "  return __xr__request;"
      + "}"
    , clazz));
  }
  
}
