/*
 * Rewrites a context handler's doHandle so that each request or async dispatch is reported to the
 * request integration before and after the original handling runs. process first imports the
 * packages that the injected source refers to by short name. It then adds a marker field, so a
 * second pass over the same class returns early, and only after that looks up doHandle. When the
 * class declares no doHandle, the class gains only the marker. instrumentDoHandle copies the
 * original body into a prefixed method and replaces doHandle's body with a wrapper that calls that
 * copy.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.RootMethodDescriber;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.JavassistNames;

public class JettyContextHandlerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    pool.importPackage("com.talnolio.xrebel.sdk.request");
    pool.importPackage("com.talnolio.xrebel.sdk.servlet");
    pool.importPackage("org.eclipse.jetty.webapp");

    try {
      // Marker field; a duplicate means the class has already been instrumented
      cc.addField(CtField.make("private boolean __xr__instrumented = true;", cc));
    }
    catch (final DuplicateMemberException e) {
      return;
    }

    // A missing doHandle is not an error: the lookup failure is swallowed and doHandle stays null.
    CtMethod doHandle = null;
    try {
      doHandle = cc.getDeclaredMethod("doHandle");
    }
    catch (final NotFoundException e) {} // ignore

    if (doHandle != null) {
      instrumentDoHandle(cc, doHandle);
    }
  }

  private void instrumentDoHandle(CtClass cc, CtMethod method) throws NotFoundException, CannotCompileException {
    final String oldName = JavassistNames.withXRebelPrefix(method.getName());
    // The enum type comes from the return type of getDispatcherType on the second parameter's
    // type, so the generated code compiles against whichever servlet API the handler is built on.
    final String dispatchName = method.getParameterTypes()[1].getDeclaredMethod("getDispatcherType").getReturnType().getName();

    // The copy must exist before setBody runs, because the new body calls it by oldName with $$,
    // the same arguments; without it the original logic would be gone.
    cc.addMethod(CtNewMethod.copy(method, oldName, cc, null));
    // Only REQUEST and ASYNC dispatches are tracked, and forwards, includes and error dispatches
    // go straight to the copy. When fireRawRequest returns true, the request is marked handled and
    // the copy never runs. Otherwise fireBeforeRequest and fireRequestFinally bracket the copy, so
    // the finally event fires even when the copy throws. A throwable from the copy is passed to
    // Rethrower.rethrow.
    method.setBody("{" +
                   "  " + dispatchName + " dispatch = $2.getDispatcherType();" +
                   "  if (!" + dispatchName + ".REQUEST.equals(dispatch)" +
                   "    && !" + dispatchName + ".ASYNC.equals(dispatch)) {" +
                   "    " + oldName + "($$);" +
                   "    return;" +
                   "  }" +

                   "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +

                   "  XrServletContext __sc = getServletContext();" +
                   "  boolean __raw = __ri.fireRawRequest(__sc, $3, $4);" +
                   "  if (__raw) {" +
                   "    $2.setHandled(true);" +
                   "    return;" +
                   "  }" +

                   "  __ri.fireBeforeRequest(__sc, $3, " + RootMethodDescriber.describeMethod(cc, method) + ");" +
                   "  try {" +
                   "    " + oldName + "($$);" +
                   "  }" +
                   "  catch (Throwable e) {" +
                   "    e.getStackTrace();" +
                   "    " + Rethrower.class.getName() + ".rethrow(e);" +
                   "  }" +
                   "  finally {" +
                   "    __ri.fireRequestFinally(__sc);" +
                   "  }" +
                   "}");
  }

}
