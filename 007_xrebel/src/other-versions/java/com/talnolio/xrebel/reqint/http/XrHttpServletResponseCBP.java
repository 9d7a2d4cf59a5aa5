/*
 * Javassist processor that instruments the servlet response class of a few known containers,
 * identified by exact class name. ServerInfo maps the class to the names of its stream and writer
 * fields. An unmatched class gets only what the base processor adds. A matched class gets an
 * interceptor field, a setter, a getter, getInjectionManager and the InjectionManagerProvider
 * interface. The setter pushes the interceptor's injection manager into any RebelOutputStream or
 * RebelWriter already held in those fields, while the patched stream getters do the same for
 * streams created later. Hooks on the content type, header, status and content-length setters let
 * the interceptor observe each call, and some of them let it rewrite or suppress the call.
 */
package com.talnolio.xrebel.reqint.http;

import com.talnolio.xrebel.AddInterfaceProcessor;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.sdk.http.InjectionManagerProvider;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;

public final class XrHttpServletResponseCBP extends AddInterfaceProcessor {
  private static final Logger logger = LoggerFactory.getLogger("XRebel");

  /**
   * These generated member names are shared by all the injected source strings below, so each
   * definition and each use must come from these constants.
   */
  private static final String interceptorFieldName = JavassistNames.withXRebelPrefix("interceptor");

  private static final String injectionManagerFieldName = JavassistNames.withXRebelPrefix("injectionManager");

  private static final String getWriterName = JavassistNames.withXRebelPrefix("getWriter");

  private static final String getOutputStreamName = JavassistNames.withXRebelPrefix("getOutputStream");

  public XrHttpServletResponseCBP() {
    super(XrHttpServletResponse.class);
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    super.process(pool, loader, cc);

    // When ServerInfo recognises no container, the class keeps only the members that super.process
    // added and none of the patches below.
    ServerInfo info = new ServerInfo(cc);
    if (info.unknownContainer) {
      return;
    }

    // The injected source names types such as RebelWriter, RebelOutputStream, PrintWriter,
    // ServletOutputStream and InjectionManager without a package, so these imports must be
    // registered before any of that source is compiled.
    pool.importPackage("java.io");
    pool.importPackage(JavassistNames.dotJoin("javax", "servlet"));
    pool.importPackage("com.talnolio.xrebel.sdk.http");

    // add the interceptor field
    cc.addField(CtField.make("private " + HttpServletResponseInterceptor.class.getName() + " " + interceptorFieldName + " = null;", cc));

    if (info.isUndertow()) {
      // For Undertow, the original getWriter and getOutputStream bodies are copied under prefixed
      // names before patchStreamGetters replaces those bodies, so the new bodies can still call
      // the originals. Reversing this order would copy the replaced bodies instead.
      cc.addMethod(CtNewMethod.copy(cc.getDeclaredMethod("getWriter"), getWriterName, cc, null));
      cc.addMethod(CtNewMethod.copy(cc.getDeclaredMethod("getOutputStream"), getOutputStreamName, cc, null));
      cc.addField(CtField.make("private " + InjectionManager.class.getName() + " " + injectionManagerFieldName + " = null;", cc));
    }

    // The setter's source names the interceptor field and, for Undertow, the injection-manager
    // field, so both fields must already exist when it is compiled. getInjectionManager is added
    // before the interface is declared.
    addInterceptorSetter(pool, cc, info);
    addGetInterceptor(cc);
    addGetInjectionManager(cc);
    cc.addInterface(pool.get(InjectionManagerProvider.class.getName()));

    patchResponseMethods(pool, cc, info);
  }

  /**
   * The Resin stream hook and the stream getters are patched first. After them, setContentType,
   * setHeader, addHeader, both setStatus overloads, both sendError overloads and
   * setContentLength(int) must all be declared, because a missing one throws NotFoundException out
   * of process.
   */
  private void patchResponseMethods(ClassPool pool, CtClass cc, ServerInfo info) throws CannotCompileException, NotFoundException {
    if (info.isResin()) {
      patchSetResponseStream(cc, info.outputStreamField);
    }
    patchStreamGetters(pool, cc, info);
    insertContentTypeHook(cc.getDeclaredMethod("setContentType", pool.get(new String[]{ "java.lang.String" })));
    insertHeaderHook(cc.getDeclaredMethod("setHeader", pool.get(new String[]{ "java.lang.String", "java.lang.String" })));
    insertHeaderHook(cc.getDeclaredMethod("addHeader", pool.get(new String[]{ "java.lang.String", "java.lang.String" })));
    insertStatusHook(cc.getDeclaredMethod("setStatus", pool.get(new String[]{ "int" })));
    insertStatusHook(cc.getDeclaredMethod("setStatus", pool.get(new String[]{ "int", "java.lang.String" })));
    insertStatusHook(cc.getDeclaredMethod("sendError", pool.get(new String[]{ "int" })));
    insertStatusHook(cc.getDeclaredMethod("sendError", pool.get(new String[]{ "int", "java.lang.String" })));
    insertContentLengthHook(cc.getDeclaredMethod("setContentLength", pool.get(new String[]{ "int" })), "intValue()");
    // The long content-length setters differ between containers, so each variant is hooked only if
    // the class declares it. The conversion argument turns the interceptor's Long back into the
    // parameter's primitive type.
    try {
      insertContentLengthHook(cc.getDeclaredMethod("setContentLengthLong", pool.get(new String[]{ "long" })), "longValue()");
    }
    catch (NotFoundException e) {
      //Just ignore
    }
    try {
      insertContentLengthHook(cc.getDeclaredMethod("setContentLength", pool.get(new String[]{ "long" })), "longValue()");
    }
    catch (NotFoundException e) {
      //Just ignore
    }
    try {
      insertContentLengthHook(cc.getDeclaredMethod("setLongContentLength", pool.get(new String[]{ "long" })), "longValue()");
    }
    catch (NotFoundException e) {
      //Just ignore
    }
  }

  /**
   * The generated setter runs in this order: for Undertow it caches the injection manager (or
   * null); for Catalina it delegates to any inner response and returns; it then stores the wrapper
   * and updates any Rebel streams or writer held in the ServerInfo fields. A null writerField is
   * concatenated as the literal "null", so the instanceof test is simply false. If building this
   * source fails, the error is logged and a simpler setter is added that only stores the
   * interceptor, after the inner-response check.
   */
  private void addInterceptorSetter(ClassPool pool, CtClass cc, ServerInfo info) throws CannotCompileException {
    try {
      cc.addMethod(CtMethod.make("public void setXRebelInterceptor(" + HttpServletResponseInterceptor.class.getName() + " wrapper) { " +
                                   (info.isUndertow() ?
                                     "  if (wrapper != null) { " + injectionManagerFieldName + " = wrapper.getInjectionManager(); } " +
                                       "  else { " + injectionManagerFieldName + " = null; }" : "") +
                                   "  " + innerResponseCode(pool, cc, "  inner_.setXRebelInterceptor(wrapper);   return; ") +
                                   "  " + interceptorFieldName + " = wrapper; " +
                                   "  " + wrapStreamCode(info.outputStreamField) +
                                   "  " + wrapStreamCode(info.bufferedOutputField) +
                                   "  java.io.Writer __writer = " + info.writerField + "; " +
                                   "  if (__writer instanceof RebelWriter) { " +
                                   "    if (wrapper == null) { ((RebelWriter) __writer).__xr__setInjectionManager(null); } " +
                                   "    else { ((RebelWriter) __writer).__xr__setInjectionManager(wrapper.getInjectionManager()); } " +
                                   "  } " +
                                   "} ", cc));
    } catch (Exception e) {
            logger.error("Error patching HttpServletResponse exception", e);
            cc.addMethod(CtMethod.make("public void setXRebelInterceptor(" + HttpServletResponseInterceptor.class.getName() + " i) { " +
                    "  " + innerResponseCode(pool, cc, "  return inner_.getXRebelInterceptor(); ") +
                    "  " + interceptorFieldName + " = i; " +
                    "} ", cc));
    }
  }

  private void addGetInterceptor(CtClass cc) throws CannotCompileException {
    cc.addMethod(CtMethod.make(
      "public " + HttpServletResponseInterceptor.class.getName() + " getXRebelInterceptor() {" +
        "  return " + interceptorFieldName + ";" +
        "}", cc));
  }

  /**
   * Delegates to the current interceptor and returns null while none is set.
   */
  private void addGetInjectionManager(CtClass cc) throws CannotCompileException {
    cc.addMethod(CtNewMethod.make(
      "public InjectionManager getInjectionManager() { " +
        " if (" + interceptorFieldName + " != null) { " +
        "    return " + interceptorFieldName + ".getInjectionManager();" +
        "  }" +
        "  return null;" +
        "}", cc));
  }

  /**
   * Runs after Resin's setResponseStream, so a newly installed RebelOutputStream receives the
   * current interceptor's injection manager. Nothing is done while no interceptor is set.
   */
  private void patchSetResponseStream(CtClass cc, String stream) throws CannotCompileException, NotFoundException {
    cc.getDeclaredMethod("setResponseStream").insertAfter(
            "{   java.io.OutputStream __out = " + stream + "; " +
                    "  if (__out instanceof RebelOutputStream) { " +
                    "    if (" + interceptorFieldName + " != null) { " +
                    "      ((RebelOutputStream) __out).__xr__setInjectionManager(" + interceptorFieldName + ".getInjectionManager()); " +
                    "    } " +
                    "  } " +
                    "} "
    );
  }

  /**
   * For Undertow the getter bodies are replaced outright. Each getter returns an existing stream
   * or writer field unchanged. Otherwise it calls the copied original and, when an interceptor is
   * set, gives a RebelOutputStream or RebelWriter the injection manager before returning.
   */
  private void patchStreamGetters(ClassPool pool, CtClass cc, ServerInfo info) throws CannotCompileException, NotFoundException {
    if (info.isUndertow()) {
      cc.getDeclaredMethod("getOutputStream", pool.get(new String[]{}))
              .setBody("{   if (" + info.outputStreamField + " != null) return " + info.outputStreamField + "; " +
                      "  java.io.OutputStream __out = " + getOutputStreamName + "(); " +
                      "  if (" + interceptorFieldName + " != null && __out instanceof RebelOutputStream) { " +
                      "    ((RebelOutputStream) __out).__xr__setInjectionManager(" + interceptorFieldName + ".getInjectionManager()); " +
                      "  } " +
                      "  return __out; " +
                      "} ");

      cc.getDeclaredMethod("getWriter", pool.get(new String[]{}))
              .setBody("{  if (" + info.writerField + " != null) return " + info.writerField + "; " +
                      "  if (" + interceptorFieldName + " != null) { " +
                      "    java.io.Writer __writer = " + getWriterName + "();" +
                      "    if (__writer instanceof RebelWriter) { " +
                      "      if (" + interceptorFieldName + " == null) { ((RebelWriter) __writer).__xr__setInjectionManager(null); } " +
                      "      else { ((RebelWriter) __writer).__xr__setInjectionManager(" + interceptorFieldName + ".getInjectionManager()); } " +
                      "    } " +
                      "    return (PrintWriter) " + getWriterName + "(); " +
                      "  } " +
                      "  else { " +
                      "    return " + getWriterName + "(); " +
                      "  } " +
                      "} ");
    }
    else {
      // For the other containers, code appended after the original body replaces the returned
      // stream or writer with the interceptor's version. The cast is needed because $_ has the
      // method's declared return type.
      cc.getDeclaredMethod("getOutputStream", pool.get(new String[]{}))
              .insertAfter("if (" + interceptorFieldName + " != null) { " +
                      "  $_ = (ServletOutputStream)" + interceptorFieldName + ".getOutputStream($_); " +
                      "} "
              );
      cc.getDeclaredMethod("getWriter", pool.get(new String[]{}))
              .insertAfter("if (" + interceptorFieldName + " != null) { " +
                      "  $_ = (PrintWriter)" + interceptorFieldName + ".getWriter($_); " +
                      "} "
              );

      // A class without sendError(int, String) only loses this pre-fetch; the rest of the patching
      // goes on.
      try {
        // Fetching the writer before sendError(int, String) makes sure it exists, and has passed
        // through the getWriter hook, before the error page is written, unless the output stream
        // is already in use.
        cc.getDeclaredMethod("sendError", pool.get(new String[] { "int", String.class.getName() } )).insertBefore(
                "try { this.getWriter(); } catch (java.lang.IllegalStateException __e) { }");
      } catch (NotFoundException e) {
        // Ok, we'll live
      }
    }
  }

  /**
   * Runs after the container has applied the content type, passing the interceptor the same
   * argument.
   */
  private void insertContentTypeHook(CtMethod method) throws CannotCompileException, NotFoundException {
    method.insertAfter(
      "if (" + interceptorFieldName + " != null) { " +
        "  " + interceptorFieldName + ".onSetContentType($1); " +
        "} "
    );
  }

  /**
   * Runs before the original body. The interceptor may replace the header value; if it returns
   * null, the method returns early and the container never records the header. For example,
   * setHeader("X-A", "v") with interceptHeader returning null has no effect.
   */
  private void insertHeaderHook(CtMethod method) throws CannotCompileException, NotFoundException {
    method.insertBefore(
      "if (" + interceptorFieldName + " != null) { " +
        "  $2 = " + interceptorFieldName + ".interceptHeader($1, $2); " +
        "  if ($2 == null) { return; } " +
        "} "
    );
  }

  /**
   * One-argument overloads pass null as the message, so sendError(404) reports setStatus(404,
   * null) to the interceptor before the container handles it.
   */
  private void insertStatusHook(CtMethod method) throws CannotCompileException, NotFoundException {
    String s = method.getParameterTypes().length > 1 ? "$1, $2" : "$1, null";
    method.insertBefore(
      "if (" + interceptorFieldName + " != null) { " +
        "  " + interceptorFieldName + ".setStatus(" + s + "); " +
        "} "
    );
  }

  /**
   * The argument is widened to long for the interceptor. A non-null result is written back through
   * the conversion before the original runs: setContentLength(int) with a result of 120L sets $1
   * to 120 via intValue(). A null result skips the original entirely.
   */
  private void insertContentLengthHook(CtMethod method, String conversion) throws CannotCompileException, NotFoundException {
    method.insertBefore(
                      "if (" + interceptorFieldName + " != null) { " +
                      "  Long result = " + interceptorFieldName + ".setContentLength((long)$1); " +
                      "  if (result != null) { " +
                      "    $1 = result." + conversion + "; " +
                      "  } else { " +
                      "    return; " +
                      "  } " +
                      "} "
    );
  }

  // For subclasses of the Catalina response, runs the body on a wrapped inner response found by reflection

  private String innerResponseCode(ClassPool pool, CtClass cc, String body) {
    // Only the Catalina connector Response gets this code. At run time it scans just the declared
    // fields of the concrete subclass for one whose type is exactly the Catalina Response, then
    // runs the body on the first non-null one, which ends the method. If there is no such field or
    // each one is null, control falls through to the normal code. For every other class this
    // returns an empty string.
    if ("org.apache.catalina.connector.Response".equals(cc.getName())) {
      pool.importPackage("java.lang.reflect");
      return ("if (this.getClass() != %ResponseClass%.class) {" +
              "   Field[] fld_ = this.getClass().getDeclaredFields();" +
              "   for (int i = 0; i < fld_.length; i++) {" +
              "     if (fld_[i].getType() == %ResponseClass%.class) {" +
              "       fld_[i].setAccessible(true);" +
              "       %ResponseClass% inner_ = (%ResponseClass%) fld_[i].get(this);" +
              "       if (inner_ != null) {" +
              "         " + body +
              "      } " +
              "    } " +
              "  } " +
              "} ").replaceAll("%ResponseClass%", cc.getName());
    }
    return "";
  }

  /**
   * A null field name adds nothing. Non-word characters are stripped to form a local variable
   * name, so "_rawOut" becomes "__xr___rawOut" and "_connection.getOutputStream()" becomes
   * "__xr___connectiongetOutputStream". This keeps the two WebSphere streams apart. The code
   * refers to `wrapper`, so it compiles only inside the generated setter.
   */
  private String wrapStreamCode(String stream) {
    if (stream == null) return "";
    String streamVar = "__xr__" + stream.replaceAll("\\W", "");
    return
      "  java.io.OutputStream " + streamVar + " = " + stream + ";" +
      "  if (" + streamVar + " instanceof RebelOutputStream) {" +
      "    if (wrapper == null) { ((RebelOutputStream) " + streamVar + ").__xr__setInjectionManager(null); } " +
      "    else { ((RebelOutputStream) " + streamVar + ").__xr__setInjectionManager(wrapper.getInjectionManager()); } " +
      "  }";
  }

  /**
   * Maps the exact class name of the response to the field names, or field-access expressions,
   * that are spliced into the injected source. A null name means the container has no such field
   * for the patches to update.
   */
  private static final class ServerInfo {
    final CtClass ctClass;

    final String outputStreamField;

    final String bufferedOutputField;

    final String writerField;

    final boolean unknownContainer;

    ServerInfo(CtClass ctClass) {
      this.ctClass = ctClass;
      if(isUndertow()) {
        logger.info("this is Undertow");
        outputStreamField = "servletOutputStream";
        bufferedOutputField = null;
        writerField = "writer";
        unknownContainer = false;
      }
      else if (isWebSphere()) {
        logger.info("this is WAS");
        outputStreamField = "_rawOut";
        bufferedOutputField = "_bufferedOut";
        writerField = null;
        unknownContainer = false;
      }
      else if (isTomcat()) {
        logger.info("this is Catalina");
        outputStreamField = "outputBuffer";
        bufferedOutputField = null;
        writerField = null;
        unknownContainer = false;
      }
      else if (isWebLogic()) {
        logger.info("this is Weblogic");
        bufferedOutputField = null;
        outputStreamField = "outputStream";
        writerField = null;
        unknownContainer = false;
      }
      else if (isJettyServer() || isJettyLegacy()) {
        logger.info("this is Jetty");
        // If the class has an _out field, that field is used; otherwise the stream is reached
        // through the connection.
        if (hasOutField()) {
          outputStreamField = "_out";
          bufferedOutputField = null;
        }
        else {
          outputStreamField = "_connection.getOutputStream()";
          bufferedOutputField = null;
        }
        writerField  = "_writer";
        unknownContainer = false;
      }
      else if (isResin()) {
        logger.info("this is Resin");
        outputStreamField = "_responseStream";
        bufferedOutputField = null;
        writerField = null;
        unknownContainer = false;
      }
      else {
        logger.info("Unknown container: " + ctClass.getName());
        // The empty name is never used, because process returns as soon as unknownContainer is
        // true.
        outputStreamField = "";
        bufferedOutputField = null;
        writerField = null;
        unknownContainer = true;
      }
    }

    private boolean isUndertow() {
      return ctClass.getName().equals("io.undertow.servlet.spec.HttpServletResponseImpl");
    }

    private boolean isWebSphere() {
      return ctClass.getName().equals("com.ibm.ws.webcontainer.srt.SRTServletResponse");
    }

    /**
     * Two class names count as Catalina, but innerResponseCode delegates only for
     * org.apache.catalina.connector.Response.
     */
    private boolean isTomcat() {
      return ctClass.getName().equals("org.apache.catalina.connector.Response") || ctClass.getName().equals("org.apache.coyote.tomcat5.CoyoteResponse");
    }

    private boolean isWebLogic() {
      return ctClass.getName().equals("weblogic.servlet.internal.ServletResponseImpl");
    }

    private boolean isJettyServer() {
      return ctClass.getName().equals("org.eclipse.jetty.server.Response");
    }

    private boolean isJettyLegacy() {
      return ctClass.getName().equals("org.mortbay.jetty.Response");
    }

    private boolean hasOutField() {
      try {
        ctClass.getField("_out");
        return true;
      }
      catch (NotFoundException e) {
        return false;
      }
    }

    private boolean isResin() {
      return ctClass.getName().equals("com.caucho.server.http.HttpServletResponseImpl");
    }
  }
}
