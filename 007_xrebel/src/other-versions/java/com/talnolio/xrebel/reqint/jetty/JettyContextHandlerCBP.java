/*
 * Wraps a context handler's request entry point so a request entering the context fires the
 * raw-request, before-request and finally events of RequestIntegration. When the class declares
 * doHandle, that method is wrapped. Otherwise handle gets a wrapper that also matches the context
 * path and attaches the session manager itself. Both paths copy the original method under a
 * prefixed name and replace the original body with code that calls the copy. A marker field added
 * first makes a second pass over the same class return early.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.RootMethodDescriber;

public class JettyContextHandlerCBP extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    classPool.importPackage("java.net");
    classPool.importPackage("java.util");
    classPool.importPackage("com.talnolio.xrebel.sdk.request");
    classPool.importPackage("com.talnolio.xrebel.sdk.servlet");
    classPool.importPackage("org.eclipse.jetty.webapp");
    CtMethod doHandle;
    try {
      // Adding the marker doubles as the already-instrumented test. A DuplicateMemberException
      // means an earlier pass added the field, and returning avoids wrapping an already wrapped
      // method again.
      ctClass.addField(CtField.make("private boolean __xr__instrumented = true;", ctClass));
      doHandle = null;
    }
    catch(DuplicateMemberException e) {
      // instrumentation has already been done once
      return;
    }
    try {
      // A missing doHandle is not an error: doHandle stays null and selects the handle path.
      doHandle = ctClass.getDeclaredMethod("doHandle");
    }
    catch(NotFoundException ignored) {}
    if (doHandle != null) {
      String dispatcherTypeFqn;
      try {
        // javax.servlet.DispatcherType may be unavailable, fall back to Jetty's own type
        classPool.getCtClass("javax.servlet.DispatcherType");
        dispatcherTypeFqn = "javax.servlet.DispatcherType";
      }
      catch(NotFoundException ignored) {
        dispatcherTypeFqn = "org.eclipse.jetty.server.DispatcherType";
      }
      instrumentDoHandle(ctClass, doHandle, dispatcherTypeFqn);
    }
    else {
      // Unlike doHandle, a missing handle is not caught, so process fails with NotFoundException.
      CtMethod concreteHandle = ctClass.getDeclaredMethod("handle");
      instrumentHandle(classPool, ctClass, concreteHandle);
    }
  }

  private void instrumentHandle(ClassPool classPool, CtClass ctClass, CtMethod concreteHandle) throws CannotCompileException {
    // The servlet context field name defaults to _scontext and switches to _context only when the
    // class declares a field by that name.
    String servletContext = "_scontext";
    try {
      String candidate = "_context";
      ctClass.getDeclaredField(candidate);
      servletContext = candidate;
    }
    catch(NotFoundException ignored) {}
    String origName = JavassistNames.withXRebelPrefix(concreteHandle.getName());
    // The copy holds the original handle. The new body calls it for every bypassed case and for
    // the actual handling.
    ctClass.addMethod(CtNewMethod.copy(concreteHandle, origName, ctClass, null));
    classPool.importPackage("org.mortbay.jetty");
    // A fourth argument other than 1 goes straight to the original. A target matches when it
    // starts with _contextPath and either the path has length 1 or the next character is '/'. With
    // "/app", "/app/x" matches while "/apple" goes to the original unchanged. The context path is
    // set for the events and restored before the original runs. A failing reflective
    // setRequestedId is ignored, but the session manager is still set. The context class loader is
    // swapped around each event and restored in finally blocks.
    concreteHandle.setBody("{"
        + "  if ($4 != 1) {"
        + "    " + origName + "($$);"
        + "    return;"
        + "  }"
        + "  Request base_request = ($2 instanceof Request) ? (Request) $2 : HttpConnection.getCurrentConnection().getRequest();"
        + "  if (base_request.isHandled()) {"
        + "    return;"
        + "  }"
        + "  String ctxPathOld=null;"
        + "  if ($1.startsWith(_contextPath)" +
        "      && (_contextPath.length() == 1" +
        "          || ($1.length() > _contextPath.length() && $1.charAt(_contextPath.length()) == '/'))) { "
        + "    ctxPathOld = base_request.getContextPath();"
        + "    if (_contextPath.length()==1) { "
        + "      base_request.setContextPath(\"\"); "
        + "    } "
        + "    else { "
        + "      base_request.setContextPath(_contextPath);"
        + "    } "
        + "  }"
        + "  else { "
        + "    " + origName + "($$);"
        + "    return;"
        + "  } "
        + "  org.mortbay.jetty.Handler __xr__handler = getHandler();"
        + "  if (__xr__handler instanceof org.mortbay.jetty.servlet.SessionHandler && $2 instanceof org.mortbay.jetty.Request) {"
        + "    try {"
        + "      java.lang.reflect.Method _m = org.mortbay.jetty.servlet.SessionHandler.class.getDeclaredMethod(\"setRequestedId\", new Class[] {javax.servlet.http.HttpServletRequest.class, Integer.TYPE});"
        + "      _m.setAccessible(true);"
        + "      _m.invoke(__xr__handler, new Object[] {$2, Integer.valueOf($4)});"
        + "    } catch (Exception e) {"
        + "    }"
        + "    org.mortbay.jetty.SessionManager __sm = ((org.mortbay.jetty.servlet.SessionHandler) __xr__handler).getSessionManager();"
        + "    ((org.mortbay.jetty.Request) $2).setSessionManager(__sm);"
        + "  }"
        + "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();"
        + "  XrServletContext __sc = (XrServletContext) " + servletContext + ";"
        + "  boolean __raw = __ri.fireRawRequest(__sc, $2, $3);"
        + "  if (__raw) {"
        + "    base_request.setHandled(true);"
        + "    return;"
        + "  }"
        + "  Thread thread = Thread.currentThread();"
        + "  ClassLoader oldCL = thread.getContextClassLoader();"
        + "  ClassLoader cl = getClassLoader();"
        + "  try {"
        + "    if (cl != null)"
        + "      thread.setContextClassLoader(cl);"
        + "  __ri.fireBeforeRequest(__sc, $2, " + RootMethodDescriber.describeMethod(ctClass, concreteHandle) + ");"
        + "  }"
        + "  finally {"
        + "    if (cl != null)"
        + "      thread.setContextClassLoader(oldCL);"
        + "  }"
        + "  try {"
        + "    base_request.setContextPath(ctxPathOld); "
        + "    " + origName + "($$);"
        + "  }"
        + "  finally {"
        + "    try {"
        + "      if (cl != null)"
        + "        thread.setContextClassLoader(cl);"
        + "      __ri.fireRequestFinally(__sc);"
        + "    }"
        + "    finally {"
        + "      if (cl != null)"
        + "        thread.setContextClassLoader(oldCL);"
        + "    }"
        + "  }"
        + "}");
  }

  private void instrumentDoHandle(CtClass ctClass, CtMethod doHandle, String dispatcherTypeFqn) throws CannotCompileException {
    String origName = JavassistNames.withXRebelPrefix(doHandle.getName());
    // The copy must exist before setBody, because the new body calls it for non-request dispatches
    // and for the real handling.
    ctClass.addMethod(CtNewMethod.copy(doHandle, origName, ctClass, null));
    // Only REQUEST and ASYNC dispatches fire events, and other types go straight to the copy. A
    // raw request is marked handled on $2 and never reaches the original. Any Throwable from the
    // copy is handed to Rethrower.rethrow, and fireRequestFinally runs whether the copy returns or
    // throws.
    doHandle.setBody(""
        + "{"
        + "  " + dispatcherTypeFqn + " dispatch = $2.getDispatcherType();"
        + "  if (!" + dispatcherTypeFqn + ".REQUEST.equals(dispatch)"
        + "    && !" + dispatcherTypeFqn + ".ASYNC.equals(dispatch)) {"
        + "    " + origName + "($$);"
        + "    return;"
        + "  }"
        + "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();"
        + "  XrServletContext __sc = getServletContext();"
        + "  boolean __raw = __ri.fireRawRequest(__sc, $3, $4);"
        + "  if (__raw) {"
        + "    $2.setHandled(true);"
        + "    return;"
        + "  }"
        + "  __ri.fireBeforeRequest(__sc, $3, " + RootMethodDescriber.describeMethod(ctClass, doHandle) + ");"
        + "  try {"
        + "    " + origName + "($$);"
        + "  }"
        + "  catch (Throwable e) {"
        + "    e.getStackTrace();"
        + "    " + Rethrower.class.getName() + ".rethrow(e);"
        + "  }"
        + "  finally {"
        + "    __ri.fireRequestFinally(__sc);"
        + "  }"
        + "}");
  }
}
