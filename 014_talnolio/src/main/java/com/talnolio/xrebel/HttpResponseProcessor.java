/*
 * Makes an instrumented response class implement XrIoHttpResponse by adding a private request
 * field with a setter and a getter. A response can then carry the XrIoHttpRequest it belongs to,
 * and the getter returns null until the setter has run.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpResponse;

public class HttpResponseProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    cc.addInterface(pool.get(XrIoHttpResponse.class.getName()));
    cc.addField(CtField.make("private " + XrIoHttpRequest.class.getName() + " __xr__request;", cc));
    cc.addMethod(CtMethod.make("public final void __xr__setRequest(" + XrIoHttpRequest.class.getName() + " request) { __xr__request = request; }", cc));
    cc.addMethod(CtMethod.make("public final " + XrIoHttpRequest.class.getName() + " __xr__request() { return __xr__request; }", cc));
  }

}
