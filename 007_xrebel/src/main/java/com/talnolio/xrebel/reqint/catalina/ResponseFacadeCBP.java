/*
 * Makes the response facade class an InjectionManagerProvider whose added getter hands back the
 * injection manager of the response object it wraps, provided that object is itself a provider.
 */
package com.talnolio.xrebel.reqint.catalina;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.sdk.http.InjectionManagerProvider;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class ResponseFacadeCBP extends InterfaceAddingCBP {

  public ResponseFacadeCBP() {
    // The true flag is passed straight to InterfaceAddingCBP; its meaning is defined there.
    super(InjectionManagerProvider.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass clazz) throws NotFoundException, CannotCompileException {
    // These imports let the generated source use short names such as InjectionManager and
    // InjectionManagerProvider, so they are registered before any source is compiled.
    pool.importPackage(InjectionManager.class.getPackage().getName());
    pool.importPackage(HttpServletResponseInterceptor.class.getPackage().getName());
    
    super.addInterface(pool, clazz);
    
    // The getter reads the facade's response field; when that object is not a provider, including
    // when it is null, instanceof is false and null is returned, so callers must handle a missing
    // manager.
    clazz.addMethod(CtNewMethod.make("public InjectionManager getInjectionManager() {" +
                                     " if (response instanceof InjectionManagerProvider) {" +
                                     "    return ((InjectionManagerProvider)response).getInjectionManager();" +
                                     " }" +
                                     " return null;" +
                                     "}", clazz));
  }
}
