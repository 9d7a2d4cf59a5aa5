/*
 * Patches the servlet response classes of recognised containers at load time with Javassist so
 * they report to an HttpServletResponseInterceptor. process skips interfaces, runs the base
 * interface-adding step, then uses ServerInfo to pick the container's stream, buffer and writer
 * field names by exact class name; an unknown class gets nothing more. Known classes receive an
 * interceptor field, its setter and getters, the InjectionManagerProvider interface, and hooks in
 * the output accessors and the header, content type, status, error and content-length methods.
 * Each hook is guarded by a null check on the interceptor field, so it does nothing until
 * setXRebelInterceptor receives a non-null value.
 */
package com.talnolio.xrebel.reqint.http;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;
import com.talnolio.xrebel.sdk.http.RebelWriter;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.sdk.http.InjectionManagerProvider;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.util.JavassistUtil;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * Interface adder for {@link XrHttpServletResponse}.
 */
public final class XrHttpServletResponseCBP extends InterfaceAddingCBP {

  /**
   * Each of these names comes from JavassistNames, so injected fields and renamed method copies stay
   * apart from the container's own members.
   */
  private static final Logger log = LoggerFactory.getLogger("XRebel");

  private static final String interceptorName = JavassistNames.withXRebelPrefix("interceptor");
  private static final String injectionManagerName = JavassistNames.withXRebelPrefix("injectionManager");
  /**
   * These two names are used only on Undertow, where the replaced getWriter and getOutputStream
   * bodies call the renamed copies to reach the container's original code.
   */
  private static final String getWriterName = JavassistNames.withXRebelPrefix("getWriter");
  private static final String getOutputStreamName = JavassistNames.withXRebelPrefix("getOutputStream");

  /**
   * When true, the non-Undertow path inserts a getWriter call at the start of sendError(int,
   * String); the no-arg constructor leaves it false.
   */
  private final boolean writerFlushOnError;

  public XrHttpServletResponseCBP() {
    this(false);
  }

  public XrHttpServletResponseCBP(boolean writerFlushOnError) {
    super(XrHttpServletResponse.class);
    this.writerFlushOnError = writerFlushOnError;
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // A registered name that is an interface (Jetty 12's core org.eclipse.jetty.server.Request and
    // Response) takes no fields or method bodies; its servlet API classes are patched instead.
    if (cc.isInterface()) {
      return;
    }
    // The base step runs before the container check, so an unknown container still goes through it
    // but gets no fields, methods or hooks.
    super.process(pool, loader, cc);

    // ServerInfo matches the exact class name, so a subclass or a renamed container class counts
    // as unknown.
    ServerInfo info = new ServerInfo(cc);
    if (info.unknownContainer) {
      return;
    }

    // private HttpServletResponseInterceptor interceptor
    CtField field = CtField.make("private " + HttpServletResponseInterceptor.class.getName() + " " + interceptorName + " = null;", cc);
    // The field starts null, which keeps every inserted hook inactive until the setter is called.
    cc.addField(field);
    if (info.isUndertow()) {
      // For Undertow the original getWriter and getOutputStream are copied under the JavassistNames
      // names before their bodies are replaced, so the new bodies can still call the container's
      // own code.
      cc.addMethod(CtNewMethod.copy(cc.getDeclaredMethod("getWriter"), getWriterName, cc, null));
      // The copies must exist before patchOutputAccessors replaces the original bodies with
      // setBody, which happens later in patchResponse; copying afterwards would duplicate the new
      // bodies, which call these copies.
      cc.addMethod(CtNewMethod.copy(cc.getDeclaredMethod("getOutputStream"), getOutputStreamName, cc, null));
      field = CtField.make("private " + InjectionManager.class.getName() + " " + injectionManagerName + " = null;", cc);
      cc.addField(field);
    }

    // The generated setter and getters name the fields added above, so they can only be compiled
    // after those fields exist in the class.
    addInterceptorSetter(pool, cc, info);
    addGetInterceptor(cc);
    addGetInjectionManager(cc);

    // The getInjectionManager method added just above sits alongside this interface on the class.
    cc.addInterface(pool.get(InjectionManagerProvider.class.getName()));

    patchResponse(pool, cc, info);
  }

  private void patchResponse(ClassPool pool, CtClass cc, ServerInfo info) throws CannotCompileException, NotFoundException {
    // Resin keeps its output in _responseStream and can replace it through setResponseStream, so
    // that method is hooked to hand the new stream the injection manager.
    if (info.isResin()) {
      hookSetResponseStream(cc, info.outputFieldName);
    }

    patchOutputAccessors(pool, cc, info);
    // These methods are looked up without a try, so a recognised container that lacks any of them
    // makes process throw NotFoundException. Only setStatus(int, String) and the long
    // content-length variants below are optional.
    hookSetContentType(cc.getDeclaredMethod("setContentType", pool.get(new String[] {"java.lang.String"})));
    // setHeader and addHeader share one hook, so both pass through interceptHeader.
    hookSetHeader(cc.getDeclaredMethod("setHeader", pool.get(new String[] {"java.lang.String", "java.lang.String"})));
    hookSetHeader(cc.getDeclaredMethod("addHeader", pool.get(new String[] {"java.lang.String", "java.lang.String"})));
    hookSetStatus(cc.getDeclaredMethod("setStatus", pool.get(new String[] {"int"})));
    try {
      // Servlet 6 (jakarta) no longer has setStatus(int, String)
      hookSetStatus(cc.getDeclaredMethod("setStatus", pool.get(new String[] {"int", "java.lang.String"})));
    } catch (NotFoundException e) {
    }
    // Both sendError forms go through the status hook, so the interceptor sees an error code the
    // same way it sees a status.
    hookSetStatus(cc.getDeclaredMethod("sendError", pool.get(new String[] {"int"})));
    hookSetStatus(cc.getDeclaredMethod("sendError", pool.get(new String[] {"int", "java.lang.String"})));
    // The accessor converts the interceptor's Long back to the parameter type:
    // setContentLength(1024) calls setContentLength(1024L) on the interceptor and, if it returns
    // 2048L, the container receives intValue() = 2048.
    hookSetContentLength(cc.getDeclaredMethod("setContentLength", pool.get(new String[] {"int"})), "intValue()");
    try {
      // The long variants are each optional, and whichever exist are hooked with longValue().
      hookSetContentLength(cc.getDeclaredMethod("setContentLengthLong", pool.get(new String[] {"long"})), "longValue()");
    } catch (NotFoundException e) {
    }
    try {
      hookSetContentLength(cc.getDeclaredMethod("setContentLength", pool.get(new String[] {"long"})), "longValue()");
    } catch (NotFoundException e) {
    }
    try {
      hookSetContentLength(cc.getDeclaredMethod("setLongContentLength", pool.get(new String[] {"long"})), "longValue()");
    } catch (NotFoundException e) {
    }
  }

  /**
   * The setter stores the interceptor and also pushes its injection manager into any
   * RebelOutputStream or RebelWriter the response already holds, clearing it when the interceptor
   * is null.
   */
  private void addInterceptorSetter(ClassPool pool, CtClass cc, ServerInfo info) throws CannotCompileException {
    try {
      String rebelWriter = RebelWriter.class.getName();

      // setXRebelInterceptor()
      final String body = "public void setXRebelInterceptor(" + HttpServletResponseInterceptor.class.getName() + " wrapper) { " +
        (info.isUndertow() ? "  if (wrapper != null) { " + injectionManagerName + " = wrapper.getInjectionManager(); }   else { " + injectionManagerName + " = null; }" : "") +
          // for a subclass, also forward to a wrapped response of the same class
        "  " + buildInnerCallSnippet(pool, cc, "  inner_.setXRebelInterceptor(wrapper);   return; ") +
        "  " + interceptorName + " = wrapper;   " +
        buildStreamWrapSnippet(info.outputFieldName) +
        "  " + buildStreamWrapSnippet(info.bufferFieldName) +
        "  java.io.Writer __writer = " + info.writerFieldName + ";   if (__writer instanceof " + rebelWriter + ") {     " +
        "if (wrapper == null) { ((" + rebelWriter + ") __writer).__xr__setInjectionManager(null); }     else { ((" + rebelWriter + ") __writer).__xr__setInjectionManager(wrapper.getInjectionManager()); }   } } ";

      CtMethod setter = CtMethod.make(body, cc);
      cc.addMethod(setter);
    } catch (Exception e) {
      // Any failure building or compiling the full setter is logged, and a shorter setter without
      // the stream and writer updates is compiled instead.
      log.error("Error patching HttpServletResponse exception", e);
      // fall back to a simpler setter
      CtMethod setter = CtMethod.make(
          "public void setXRebelInterceptor(" + HttpServletResponseInterceptor.class.getName() + " i) {   " +
            // for a subclass, also forward to a wrapped response of the same class
          buildInnerCallSnippet(pool, cc, "  return inner_.getXRebelInterceptor(); ") +
          "  " + interceptorName + " = i; } ",
          cc);
      // If this fallback also fails to compile, CannotCompileException leaves process.
      cc.addMethod(setter);
    }
  }

  private void addGetInterceptor(CtClass cc) throws CannotCompileException {
    // getXRebelInterceptor()
    CtMethod m = CtMethod.make(
        "public " + HttpServletResponseInterceptor.class.getName() + " getXRebelInterceptor() {  return " + interceptorName + ";}",
        cc);
    cc.addMethod(m);
  }

  private void addGetInjectionManager(CtClass cc) throws CannotCompileException {
    // getInjectionManager()
    CtMethod m = CtNewMethod.make(
        "public " + InjectionManager.class.getName() + " getInjectionManager() {  if (" + interceptorName + " != null) {     return " + interceptorName + ".getInjectionManager();  }  return null;}",
        cc);
    // Returns the interceptor's injection manager, or null while no interceptor is set; the
    // separate Undertow injection manager field is not read here.
    cc.addMethod(m);
  }

  private void hookSetResponseStream(CtClass cc, String outStr) throws CannotCompileException, NotFoundException {
    String streamClass = RebelOutputStream.class.getName();

    // Runs after setResponseStream, reading the stream field as it stands then; only a
    // RebelOutputStream receives the manager, and only while an interceptor is set.
    cc.getDeclaredMethod("setResponseStream").insertAfter("{   java.io.OutputStream __out = " + outStr + ";   if (__out instanceof " + streamClass + ") {     if (" + interceptorName + " != null) {       " +
        "((" + streamClass + ") __out).__xr__setInjectionManager(" + interceptorName + ".getInjectionManager());     }   } } ");
  }

  private void patchOutputAccessors(ClassPool pool, CtClass cc, ServerInfo info) throws CannotCompileException, NotFoundException {
    String outputStreamClass = RebelOutputStream.class.getName();
    JavassistUtil.importUsedPackage(pool, cc);

    if (info.isUndertow()) {
      CtMethod getOutputStream = cc.getDeclaredMethod("getOutputStream", pool.get(new String[] {}));
      // On Undertow an already created servletOutputStream is returned without touching it;
      // otherwise the original code runs through its copy and a RebelOutputStream result receives
      // the interceptor's injection manager.
      getOutputStream.setBody("{   if (" + info.outputFieldName + " != null) return " + info.outputFieldName + ";   " +
        "java.io.OutputStream __out = " + getOutputStreamName + "();   " +
        "if (" + interceptorName + " != null && __out instanceof " + outputStreamClass + ") {     " +
        "((" + outputStreamClass + ") __out).__xr__setInjectionManager(" + interceptorName + ".getInjectionManager());   }   " +
        "return __out; } ");

      String rebelWriter = RebelWriter.class.getName();
      CtMethod getWriter = cc.getDeclaredMethod("getWriter", pool.get(new String[] {}));
      // A cached writer field is returned directly; the original getWriter code runs through the
      // renamed copy, and without an interceptor the copy's result is returned unchanged.
      getWriter.setBody("{  if (" + info.writerFieldName + " != null) return " + info.writerFieldName + ";   " +
        "if (" + interceptorName + " != null) {     java.io.Writer __writer = " + getWriterName + "();    " +
        "if (__writer instanceof " + rebelWriter + ") {       " +
        "if (" + interceptorName + " == null) { ((" + rebelWriter + ") __writer).__xr__setInjectionManager(null); }       " +
        "else { ((" + rebelWriter + ") __writer).__xr__setInjectionManager(" + interceptorName + ".getInjectionManager()); }     }     " +
        "return (java.io.PrintWriter) " + getWriterName + "(); " +
        "  }   else {     return " + getWriterName + "();   } } ");
    } else {
      CtMethod getOutputStream = cc.getDeclaredMethod("getOutputStream", pool.get(new String[] {}));
      // After the original body, the returned stream ($_) is swapped for whatever the interceptor
      // returns, cast back to the method's declared return type.
      getOutputStream.insertAfter("if (" + interceptorName + " != null) {   " +
          "$_ = ($r)" + interceptorName + ".getOutputStream($_); } ");

      CtMethod getWriter = cc.getDeclaredMethod("getWriter", pool.get(new String[]{}));
      // The interceptor's writer replaces the returned one and is cast to PrintWriter to match
      // getWriter's return type.
      getWriter.insertAfter("if (" + interceptorName + " != null) {   " +
          "$_ = (java.io.PrintWriter)" + interceptorName + ".getWriter($_); } ");

      // optionally obtain the writer at the start of sendError(int, String)
      if (writerFlushOnError) {
        try {
          // Only the two-argument sendError is hooked here; sendError(int) runs unchanged.
          CtMethod sendError = cc.getDeclaredMethod("sendError", pool.get(new String[] {"int", String.class.getName()}));
          // Obtaining the writer here lets it go through the getWriter hook before sendError
          // produces its body. A response whose output stream is in use has no writer (the
          // servlet API throws IllegalStateException), and its sendError runs as it was.
          sendError.insertBefore("try { this.getWriter(); } catch (IllegalStateException e) { }");
        } catch (NotFoundException e) {
          // method not present, nothing to hook
        }
      }
    }
  }

  private void hookSetContentType(CtMethod method) throws CannotCompileException, NotFoundException {
    // Inserted after the original body, so the interceptor is told of the content type once the
    // container has accepted the same argument.
    method.insertAfter("if (" + interceptorName + " != null) {   " +
      interceptorName + ".onSetContentType($1); } ");
  }

  private void hookSetHeader(CtMethod method) throws CannotCompileException, NotFoundException {
    StringBuilder m = new StringBuilder();
    m.append("if (").append(interceptorName).append(" != null) {   ");
    // The interceptor may rewrite the value: setHeader("X", "a") passes "b" on to the container if
    // interceptHeader returns "b", while a null result returns early and the header is never set.
    m.append("$2 = ").append(interceptorName).append(".interceptHeader($1, $2);   ");
    m.append("if ($2 == null) { return; } ");
    m.append("} ");
    method.insertBefore(m.toString());
  }

  private void hookSetStatus(CtMethod method) throws CannotCompileException, NotFoundException {
    // One-argument methods pass null as the message, so sendError(404) calls setStatus(404, null)
    // on the interceptor, while setStatus(200, "OK") passes both values.
    String params = method.getParameterTypes().length > 1 ? "$1, $2" : "$1, null";
    method.insertBefore("if (" + interceptorName + " != null) {   " + interceptorName + ".setStatus(" + params + "); } ");
  }

  private void hookSetContentLength(CtMethod method, String valueAccessor) throws CannotCompileException, NotFoundException {
    // The parameter is widened to long for the interceptor; a null result makes the container's
    // method return without setting any length.
    method.insertBefore("if (" + interceptorName + " != null) {   " +
        "Long result = " + interceptorName + ".setContentLength((long)$1);   " +
        "if (result != null) {     " +
        "$1 = result." + valueAccessor + ";   " +
        "} else {     " +
        "return;   " +
        "} } ");
  }

  /**
   * Only org.apache.catalina.connector.Response gets forwarding code; java.lang.reflect is
   * imported so the generated source can name Field without qualification.
   */
  private String buildInnerCallSnippet(ClassPool pool, CtClass cc, String callCode) {
    // try to set wrapped response as well
    if ("org.apache.catalina.connector.Response".equals(cc.getName())) {
      // the inner response field is found through reflection
      pool.importPackage("java.lang.reflect");
      // The generated code runs only when the runtime class is a subclass, scans just that
      // subclass's own declared fields for one typed exactly as Response, and runs callCode on
      // each non-null value found.
      return (
          "if (this.getClass() != %ResponseClass%.class) {   " +
          "Field[] fld_ = this.getClass().getDeclaredFields();   " +
          "for (int i = 0; i < fld_.length; i++) {     " +
          "if (fld_[i].getType() == %ResponseClass%.class) {       " +
          "fld_[i].setAccessible(true);       " +
          "%ResponseClass% inner_ = (%ResponseClass%) fld_[i].get(this);       " +
          "if (inner_ != null) {         " + callCode + "      }     " +
          "}   " +
          "} } "
      ).replaceAll("%ResponseClass%", cc.getName());
    }
    // other response classes need no forwarding
    return "";
  }

  private String buildStreamWrapSnippet(String outputField) {
    // A null field name yields no code, so containers without a stream or buffer field get no
    // stream update in the setter.
    if (outputField == null) {
      return "";
    }
    // Non-word characters are removed so an expression can name a local:
    // _connection.getOutputStream() becomes __xr___connectiongetOutputStream.
    String outputFieldLocalVar = "__xr__" + outputField.replaceAll("\\W", "");
    String outputStreamClass = RebelOutputStream.class.getName();
    return "  java.io.OutputStream " + outputFieldLocalVar + " = " + outputField + ";  " +
            "if (" + outputFieldLocalVar + " instanceof " + outputStreamClass + ") {    " +
            "if (wrapper == null) { ((" + outputStreamClass + ") " + outputFieldLocalVar + ").__xr__setInjectionManager(null); }     " +
            "else { ((" + outputStreamClass + ") " + outputFieldLocalVar + ").__xr__setInjectionManager(wrapper.getInjectionManager()); }   }";
  }

  /**
   * Checks run in the order written and the first match sets all four fields; the Jetty 12 servlet
   * class is tested before the other Jetty names.
   */
  private static final class ServerInfo {
    final CtClass ownerClass;
    final String outputFieldName;
    final String bufferFieldName;
    final String writerFieldName;
    final boolean unknownContainer;

    ServerInfo(CtClass outputClass) {
      this.ownerClass = outputClass;

      if (this.isUndertow()) {
        log.info("this is Undertow");
        this.outputFieldName = "servletOutputStream";
        this.bufferFieldName = null;
        this.writerFieldName = "writer";
        this.unknownContainer = false;
      } else if (this.isWebSphere()) {
        log.info("this is WAS");
        this.outputFieldName = "_rawOut";
        this.bufferFieldName = "_bufferedOut";
        this.writerFieldName = null;
        this.unknownContainer = false;
      } else if (this.isCatalina()) {
        log.info("this is Catalina");
        this.outputFieldName = "outputBuffer";
        this.bufferFieldName = null;
        this.writerFieldName = null;
        this.unknownContainer = false;
      } else if (this.isWeblogic()) {
        log.info("this is Weblogic");
        this.bufferFieldName = null;
        this.outputFieldName = "outputStream";
        this.writerFieldName = null;
        this.unknownContainer = false;
      } else if (this.isJetty12ServletApi()) {
        // Jetty 12's ee10 servlet response keeps no stream or writer of its own
        log.info("this is Jetty");
        this.outputFieldName = null;
        this.bufferFieldName = null;
        this.writerFieldName = null;
        this.unknownContainer = false;
      } else if (this.isJetty() || this.isLegacyJetty()) {
        log.info("this is Jetty");

        // Javassist's getField may also find an inherited _out, so a subclass of a Jetty response
        // with that field in its parent still takes this branch.
        if (this.hasOutField()) {
          this.outputFieldName = "_out";
          this.bufferFieldName = null;
        } else {
          // Without a stream field, this expression is put into the setter's source wherever a
          // field name would go, so the connection is asked for its stream each time the setter
          // runs.
          this.outputFieldName = "_connection.getOutputStream()";
          this.bufferFieldName = null;
        }

        this.writerFieldName = "_writer";
        this.unknownContainer = false;
      } else if (this.isResin()) {
        log.info("this is Resin");
        this.outputFieldName = "_responseStream";
        this.bufferFieldName = null;
        this.writerFieldName = null;
        this.unknownContainer = false;
      } else {
        log.info("Unknown container: " + ownerClass.getName());
        // The empty name is never used, since process returns as soon as unknownContainer is true.
        this.outputFieldName = "";
        this.bufferFieldName = null;
        this.writerFieldName = null;
        this.unknownContainer = true;
      }
    }

    private boolean isUndertow() {
      return ownerClass.getName().equals("io.undertow.servlet.spec.HttpServletResponseImpl");
    }

    private boolean isWebSphere() {
      return ownerClass.getName().equals("com.ibm.ws.webcontainer.srt.SRTServletResponse");
    }

    private boolean isCatalina() {
      return ownerClass.getName().equals("org.apache.catalina.connector.Response") ||
             ownerClass.getName().equals("org.apache.coyote.tomcat5.CoyoteResponse");
    }

    private boolean isWeblogic() {
      return ownerClass.getName().equals("weblogic.servlet.internal.ServletResponseImpl");
    }

    private boolean isJetty() {
      return ownerClass.getName().equals("org.eclipse.jetty.server.Response")
          || ownerClass.getName().equals("org.eclipse.jetty.ee8.nested.Response")
          || ownerClass.getName().equals("org.eclipse.jetty.ee9.nested.Response");
    }

    private boolean isJetty12ServletApi() {
      return ownerClass.getName().equals("org.eclipse.jetty.ee10.servlet.ServletApiResponse");
    }

    private boolean isLegacyJetty() {
      return ownerClass.getName().equals("org.mortbay.jetty.Response");
    }

    private boolean hasOutField() {
      try {
        ownerClass.getField("_out");
        return true;
      } catch (NotFoundException e) {
        return false;
      }
    }

    private boolean isResin() {
      return ownerClass.getName().equals("com.caucho.server.http.HttpServletResponseImpl");
    }
  }

}
