/*
 * Wraps a Jetty context handler's request entry point so that requests are reported to
 * RequestIntegration. fireRawRequest runs first and can end the request by marking it handled.
 * fireBeforeRequest follows, then the original logic, and fireRequestFinally runs in a finally
 * block. process marks the class with a field so the rewrite happens once. It rewrites doHandle if
 * the class declares one and otherwise handle, keeping the original body in a renamed copy that
 * the new body calls.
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
import com.talnolio.xrebel.cbp.AbstractBytecodeProcessor;
import com.talnolio.xrebel.MethodCopier;
import com.talnolio.xrebel.MethodRefs;

public class JettyContextHandlerCBP extends AbstractBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classloader, CtClass cc) throws CannotCompileException, NotFoundException {
    pool.importPackage("java.net");
    pool.importPackage("java.util");
    pool.importPackage("com.talnolio.xrebel.sdk.request");
    pool.importPackage("com.talnolio.xrebel.sdk.servlet");
    pool.importPackage("org.eclipse.jetty.webapp");
    
    // Adding the marker field throws DuplicateMemberException when an earlier pass already added
    // it. Returning there stops a second pass from copying an already wrapped method.
    try {
      // if this field is here then this plugin was already run
      CtField f = CtField.make("private boolean __xr__instrumented = true;", cc);
      cc.addField(f);
    } catch (DuplicateMemberException e) {
      // we don't need to instrument this file more than once
      return;
    }

    CtMethod method = null;
    // A missing doHandle only leaves method null and selects the handle branch; a missing handle
    // does throw.
    try {
      method = cc.getDeclaredMethod("doHandle");
    } catch (NotFoundException e) {
      // see method instrumentHandleMethod below
    }

    if (method != null) {
      String dispatcherType;
      // The DispatcherType name spliced into the source is the javax.servlet one when the pool can
      // find it, and Jetty's own otherwise.
      try {
        pool.getCtClass("javax.servlet.DispatcherType");
        dispatcherType = "javax.servlet.DispatcherType";
      } catch (NotFoundException e) {
        dispatcherType = "org.eclipse.jetty.server.DispatcherType";
      }

      instrumentDoHandleMethod(cc, method, dispatcherType);
    } else {
      method = cc.getDeclaredMethod("handle");
      instrumentHandleMethod(pool, cc, method);
    }
  }

  private void instrumentHandleMethod(ClassPool pool, CtClass cc, CtMethod method) throws CannotCompileException {
    // The servlet context is read from _context when the class declares that field, and from
    // _scontext otherwise.
    String contextFieldName = "_scontext";
    try {
      String tmp = "_context";
      cc.getDeclaredField(tmp);
      contextFieldName = tmp;
    } catch (NotFoundException e) {
      // keep the default field name
    }
    // make a copy of original handle method
    String newName = MethodCopier.toCopyName(method.getName());
    CtMethod renamed = CtNewMethod.copy(method, newName, cc, null);
    cc.addMethod(renamed);

    // now replace the original method with our own
    pool.importPackage("org.mortbay.jetty");
    StringBuilder builder = new StringBuilder(2300);
    builder.append("{");
    // Any fourth argument other than 1 goes straight to the copy with no reporting.
    builder.append("  if ($4 != 1) {");
    builder.append("    ").append(newName).append("($$);");
    builder.append("    return;");
    builder.append("  }");
    // An already handled request returns without calling the copy.
    builder.append("  Request base_request = ($2 instanceof Request) ? (Request) $2 : HttpConnection.getCurrentConnection().getRequest();");
    builder.append("  if (base_request.isHandled()) {").append("    return;").append("  }");
    builder.append("  String ctxPathOld=null;");
    // With _contextPath "/app", the target "/app/x" matches because the character at index 4 is
    // '/'. "/apple" and "/app" itself do not match and go to the copy. A root path "/" of length 1
    // matches any target that starts with it.
    builder.append("  if ($1.startsWith(_contextPath)").append("      && (_contextPath.length() == 1")
      .append("          || ($1.length() > _contextPath.length() && $1.charAt(_contextPath.length()) == '/'))) { ");
    builder.append("    ctxPathOld = base_request.getContextPath();");
    builder.append("    if (_contextPath.length()==1) { ");
    builder.append("      base_request.setContextPath(\"\"); ");
    builder.append("    } ");
    builder.append("    else { ");
    builder.append("      base_request.setContextPath(_contextPath);");
    builder.append("    } ");
    builder.append("  }");
    builder.append("  else { ");
    builder.append("    ").append(newName).append("($$);");
    builder.append("    return;");
    builder.append("  } ");
    builder.append("  org.mortbay.jetty.Handler __xr__handler = getHandler();");
    // With a SessionHandler, its setRequestedId is invoked reflectively and any failure is
    // ignored. The handler's session manager is then set on the request, all before any listener
    // is called.
    builder.append("  if (__xr__handler instanceof org.mortbay.jetty.servlet.SessionHandler && $2 instanceof org.mortbay.jetty.Request) {");
    builder.append("    try {");
    builder.append("      java.lang.reflect.Method _m = org.mortbay.jetty.servlet.SessionHandler.class.getDeclaredMethod(\"setRequestedId\", ");
    builder.append("new Class[] {javax.servlet.http.HttpServletRequest.class, Integer.TYPE});");
    builder.append("      _m.setAccessible(true);");
    builder.append("      _m.invoke(__xr__handler, new Object[] {$2, Integer.valueOf($4)});");
    builder.append("    } catch (Exception e) {");
    builder.append("    }");
    builder.append("    org.mortbay.jetty.SessionManager __sm = ((org.mortbay.jetty.servlet.SessionHandler) __xr__handler).getSessionManager();");
    builder.append("    ((org.mortbay.jetty.Request) $2).setSessionManager(__sm);");
    builder.append("  }");
    builder.append("  RequestIntegration __ri = RequestIntegrationFactory.getInstance();");
    builder.append("  XrServletContext __sc = (XrServletContext) ").append(contextFieldName).append(";");
    builder.append("  boolean __raw = __ri.fireRawRequest(__sc, $2, $3);");
    // A true raw result marks the request handled and returns, so neither fireBeforeRequest nor
    // the copy runs.
    builder.append("  if (__raw) {").append("    base_request.setHandled(true);").append("    return;").append("  }");
    builder.append("  Thread thread = Thread.currentThread();");
    builder.append("  ClassLoader oldCL = thread.getContextClassLoader();");
    builder.append("  ClassLoader cl = getClassLoader();");
    // The handler's class loader is installed only when getClassLoader returns non-null, and the
    // previous loader is restored in finally even if fireBeforeRequest throws.
    builder.append("  try {").append("    if (cl != null)").append("      thread.setContextClassLoader(cl);");
    builder.append("  __ri.fireBeforeRequest(__sc, $2, ").append(MethodRefs.methodReference(cc, method)).append(");");
    builder.append("  }").append("  finally {");
    builder.append("    if (cl != null)").append("      thread.setContextClassLoader(oldCL);");
    builder.append("  }");
    builder.append("  try {");
    // The saved context path is put back, so the copy starts from the path the request had on
    // entry.
    builder.append("    base_request.setContextPath(ctxPathOld); ");
    builder.append("    ").append(newName).append("($$);");
    builder.append("  }");
    builder.append("  finally {");
    // fireRequestFinally runs whether or not the copy throws, under the handler's loader, and the
    // old loader is restored afterwards.
    builder.append("    try {");
    builder.append("      if (cl != null)").append("        thread.setContextClassLoader(cl);");
    builder.append("      __ri.fireRequestFinally(__sc);");
    builder.append("    }");
    builder.append("    finally {");
    builder.append("      if (cl != null)").append("        thread.setContextClassLoader(oldCL);");
    builder.append("    }");
    builder.append("  }");
    builder.append("}");

    method.setBody(builder.toString());
  }

  private void instrumentDoHandleMethod(CtClass cc, CtMethod method, String dispatcherType) throws CannotCompileException {
    // make a copy of original doHandle method
    String newName = MethodCopier.toCopyName(method.getName());
    CtMethod renamed = CtNewMethod.copy(method, newName, cc, null);
    cc.addMethod(renamed);

    // now replace the original method with our own
    StringBuilder builder = new StringBuilder(1300);
    builder.append("{");
    builder.append("  ").append(dispatcherType).append(" dispatch = $2.getDispatcherType();");
    // Only REQUEST and ASYNC dispatches are reported; every other dispatch type goes directly to
    // the copy.
    builder.append("  if (!").append(dispatcherType).append(".REQUEST.equals(dispatch)");
    builder.append("    && !").append(dispatcherType).append(".ASYNC.equals(dispatch)) {");
    builder.append("    ").append(newName).append("($$);");
    builder.append("    return;");
    builder.append("  }");
    builder.append("  RequestIntegration __ri = RequestIntegrationFactory.getInstance();");
    builder.append("  XrServletContext __sc = getServletContext();");
    // Here the servlet request and response are the third and fourth arguments, and $2 is the base
    // request that receives setHandled.
    builder.append("  boolean __raw = __ri.fireRawRequest(__sc, $3, $4);");
    builder.append("  if (__raw) {").append("    $2.setHandled(true);").append("    return;").append("  }");
    // This variant switches no class loader, but fireRequestFinally still runs in finally after
    // the copy.
    builder.append("  __ri.fireBeforeRequest(__sc, $3, ").append(MethodRefs.methodReference(cc, method)).append(");");
    builder.append("  try {");
    builder.append("    ").append(newName).append("($$);");
    builder.append("  }");
    builder.append("  finally {");
    builder.append("    __ri.fireRequestFinally(__sc);");
    builder.append("  }");
    builder.append("}");

    method.setBody(builder.toString());
  }
}
