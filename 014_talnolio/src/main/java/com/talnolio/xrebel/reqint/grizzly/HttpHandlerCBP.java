/*
 * Adds a guard at the start of HttpHandler.runService(Request, Response) that passes the request
 * and response to GrizzlyContext.handleRawRequest. When that returns true, runService returns true
 * at once and the normal handling code is skipped.
 */
package com.talnolio.xrebel.reqint.grizzly;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.grizzly.GrizzlyContext;

/** Inject request preprocessing before actual handling 
 */
public class HttpHandlerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass)
      throws CannotCompileException, NotFoundException {

    pool.importPackage(GrizzlyContext.class.getPackage().getName());

    // If runService with this exact signature is absent, getDeclaredMethod throws
    // NotFoundException, which propagates out of process instead of being ignored.
    CtMethod runService = ctClass.getDeclaredMethod("runService", new CtClass[] {
        pool.get("org.glassfish.grizzly.http.server.Request"), 
        pool.get("org.glassfish.grizzly.http.server.Response"), });

    // insertBefore places the guard ahead of the original body, so the original handling runs only
    // when handleRawRequest returned false.
    runService.insertBefore("{"
                           + "  if (GrizzlyContext.handleRawRequest(request, response)) {"
                           + "    return true;"
                           + "  }"
                           + "}");
  }

}
