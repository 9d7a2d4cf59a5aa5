/*
 * Instruments the host valve so request-integration events fire around Catalina's request listener
 * notifications, and each request is offered to raw handling first. process returns early with an
 * info log unless Context declares one of two init-event method names, then adds a private helper
 * that fires the finally event only while the integration flag is set, clearing it first. invoke
 * and event get both the event hooks and a raw-request wrapper; __invoke, preInvoke and postInvoke
 * get only the hooks. A request answered as raw is tagged with an attribute that postInvoke
 * checks, removes and then returns early.
 */
package com.talnolio.xrebel.reqint.catalina;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.FieldAccess;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.RootMethodDescriber;

public class StandardHostValveCBP extends AbstractBytecodeTransformer {

  /**
   * Name of the generated helper; the wrapper, the editor hooks and process all build calls from
   * it, so they refer to the same method.
   */
  public static final String _fireRequestFinally = JavassistNames.withXRebelPrefix("fireRequestFinally");
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    pool.importPackage("com.talnolio.xrebel.sdk.request");
    pool.importPackage("com.talnolio.xrebel.sdk.servlet");
    
    // If Context declares neither init-event method, the valve is left untouched, since the event
    // hooks below key on those call names.
    try {
      CtClass ctx = pool.get("org.apache.catalina.Context");
      try {
        ctx.getDeclaredMethod("fireRequestInitEvent");
      } catch (NotFoundException e) {
        ctx.getDeclaredMethod("fireRequestInitializedEvent");
      }   
    } catch (NotFoundException e) {
      Logger logger = LoggerFactory.getLogger("Catalina");
      logger.info("StandardHostValve not instrumented");
      return;
    }
    
    StringBuilder builder = new StringBuilder();
    // Clearing the flag before firing means a second call, for example from both the destroy hook
    // and the raw wrapper's finally block, fires nothing more.
    builder.append("private void ").append(_fireRequestFinally).append("(XrServletContext  sc) {");
    builder.append("  if (").append(RequestIntegrationHelper.class.getName()).append(".isIntegrationFired()) {");
    builder.append("    ").append(RequestIntegrationHelper.class.getName()).append(".setIntegrationFired(null);");
    builder.append("    RequestIntegrationFactory.getInstance().fireRequestFinally(sc);");
    builder.append("  }");
    builder.append("}");
    clazz.addMethod(CtNewMethod.make(builder.toString(), clazz));
    
    // The array is taken before the loop adds any methods, so copies made by instrumentRawFire are
    // not visited.
    CtMethod methods[] = clazz.getDeclaredMethods();
    for (int i = 0; i < methods.length; ++i) {
      String name = methods[i].getName();
      // instrument request events
      if (name.equals("invoke") || name.equals("event")) {
        // Order matters: the hooks go in first, then instrumentRawFire copies that hooked body to
        // the prefixed name and replaces the outer body with its wrapper.
        instrumentRequestEvents(pool, clazz, methods[i]);
        instrumentRawFire(clazz, methods[i]);
      }
      if (name.equals("__invoke")) {
        instrumentRequestEvents(pool, clazz, methods[i]);
      }
      if (name.equals("postInvoke") || name.equals("preInvoke")) {
        instrumentRequestEvents(pool, clazz, methods[i]);
      }
      // insertBefore prepends, so this check ends up ahead of the prefix added by
      // instrumentRequestEvents just above; a request tagged as raw has the tag removed and
      // postInvoke returns at once.
      if (name.equals("postInvoke")) {
        String reqName = JavassistNames.withXRebelPrefix("req2");
        StringBuilder b = new StringBuilder();
        b.append("javax.servlet.ServletRequest ").append(reqName).append(" = $1.getRequest();")
         .append("if (").append(reqName).append(" != null && ").append(reqName).append(".getAttribute(\"__xr__Raw\") != null) {")
         .append("  ").append(reqName).append(".removeAttribute(\"__xr__Raw\");")
         .append("  return;")
         .append("}");
        methods[i].insertBefore(b.toString());
      }
      // Only the overload with this exact Request, Response, Throwable descriptor is matched; the
      // prefix calls getStackTrace on the throwable and discards the result.
      if (name.equals("throwable") && methods[i].getSignature().equals("(Lorg/apache/catalina/connector/Request;Lorg/apache/catalina/connector/Response;Ljava/lang/Throwable;)V")) {
        methods[i].insertBefore("{" + 
                                  "  $3.getStackTrace();" +
                                "}");
      }
    }
  }
  
  /**
   * Offers a request to fireRawRequest when it has both a context and a servlet context; if
   * handled, the request is tagged and the wrapper returns without running the copy. Otherwise the
   * raw-fired flag is set while the copy runs, then cleared and followed by the finally helper
   * even if the copy throws. A null context or servlet context skips all of this and calls the
   * copy directly.
   */
  private void instrumentRawFire(CtClass clazz, CtMethod method) throws CannotCompileException, NotFoundException {
    String newMethodName = JavassistNames.withXRebelPrefix(method.getName());

    String rawReturn = "";
    if (CtClass.intType.equals(method.getReturnType())) {
      rawReturn = "2";
    }
    
    clazz.addMethod(CtNewMethod.copy(method, newMethodName, clazz, null));
    
    StringBuilder builder = new StringBuilder();
    builder.append("{");
    builder.append("  RequestIntegration __ri = RequestIntegrationFactory.getInstance();");
    builder.append("  org.apache.catalina.Context context = (org.apache.catalina.Context)$1.getContext();");
    builder.append("  if (context == null) {");
    builder.append("    return ").append(newMethodName).append("($$);");
    builder.append("  }");
    builder.append("  XrServletContext __sc = (XrServletContext) context.getServletContext();");
    builder.append("  if (__sc == null) {");
    builder.append("    return ").append(newMethodName).append("($$);");
    builder.append("  }");
    builder.append("  if (__ri.fireRawRequest(__sc, $1, $2)) {");
    // This attribute is what the postInvoke prefix looks for.
    builder.append("    $1.getRequest().setAttribute(\"__xr__Raw\", Boolean.TRUE);");
    builder.append("    return ").append(rawReturn).append(";");
    builder.append("  }");
    builder.append("  try {");
    builder.append("    ").append(RequestIntegrationHelper.class.getName()).append(".setRawFired(Boolean.TRUE);");
    builder.append("    return ").append(newMethodName).append("($$);");
    builder.append("  }");
    builder.append("  finally {");
    builder.append("    ").append(RequestIntegrationHelper.class.getName()).append(".setRawFired(null);");
    builder.append("    ").append(_fireRequestFinally).append("(__sc);");
    builder.append("  }");
    builder.append("}");
    
    method.setBody(builder.toString());
  }
  
  /**
   * Adds a local holding the servlet context, assigned at entry and left null when the request has
   * no context, then rewrites calls inside the method. Before an init-event call, before-request
   * fires once and the integration flag is set; after a destroy-event call or a read of
   * ACCESS_SESSION, the finally helper runs.
   */
  private void instrumentRequestEvents(ClassPool pool, CtClass clazz, CtMethod method) throws CannotCompileException, NotFoundException {
    final String scName = JavassistNames.withXRebelPrefix("sc");
    method.addLocalVariable(scName, pool.get(XrServletContext.class.getName()));
    StringBuilder builder = new StringBuilder();
    // The local is assigned null first so every hook below reads a defined value even when there
    // is no context.
    builder.append(scName).append(" = null;");
    builder.append("org.apache.catalina.Context __xr__context = (org.apache.catalina.Context)$1.getContext();");
    builder.append("if (__xr__context != null)");
    builder.append("  ").append(scName).append(" = (XrServletContext) __xr__context.getServletContext();");
    method.insertBefore(builder.toString());

    // fire before request on request init and request finally after request destroy
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("fireRequestInitEvent".equals(m.getMethodName()) || "fireRequestInitializedEvent".equals(m.getMethodName())) {
          StringBuilder builder = new StringBuilder();
          builder.append("{");
          builder.append("  if (!").append(RequestIntegrationHelper.class.getName()).append(".isIntegrationFired()) {");
          builder.append("    ").append(RequestIntegrationHelper.class.getName()).append(".setIntegrationFired(Boolean.TRUE);");
          builder.append("    RequestIntegrationFactory.getInstance().fireBeforeRequest(").append(scName).append(", $1, ").append(RootMethodDescriber.describeMethod(clazz, method)).append(");");
          builder.append("  }");
          // $proceed keeps the original init call and its result; it runs after the before-request
          // event.
          builder.append("  $_ = $proceed($$);");
          builder.append("}");
          m.replace(builder.toString());
        } else if ("fireRequestDestroyEvent".equals(m.getMethodName()) || "fireRequestDestroyedEvent".equals(m.getMethodName())) {
          StringBuilder builder = new StringBuilder();
          builder.append("{");
          builder.append("  $_ = $proceed($$);");
          builder.append("  ").append(_fireRequestFinally).append("(").append(scName).append(");");
          builder.append("}");
          m.replace(builder.toString());
        }
      }
    
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        // A read of ACCESS_SESSION keeps its value through $proceed and is followed by the finally
        // helper, like a destroy event.
        if ("ACCESS_SESSION".equals(f.getFieldName())) {
          StringBuilder builder = new StringBuilder();
          builder.append("{");
          builder.append("  $_ = $proceed($$);");
          builder.append("  ").append(_fireRequestFinally).append("(").append(scName).append(");");
          builder.append("}");
          f.replace(builder.toString());
        }        
      }
    });
  }
}
