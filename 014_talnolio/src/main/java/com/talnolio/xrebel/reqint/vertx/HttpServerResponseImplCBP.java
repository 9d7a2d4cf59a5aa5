/*
 * Rewrites a Vert.x HTTP server response class with Javassist so that body bytes pass through an
 * optional interceptor before they are written, and a request-finished event fires when the
 * response ends. process first imports packages into the pool, because the injected source strings
 * use short type names. It then adds fields for a pseudo servlet context, an injection manager,
 * the interceptor and a request integration, plus servlet-style adapter methods. Which write and
 * end overloads get patched depends on the class name and on which signatures exist, with
 * fallbacks tried on exceptions. Last, sendFile is rewritten so that HTML files are read into
 * memory and sent through the patched write.
 */
package com.talnolio.xrebel.reqint.vertx;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;
import com.talnolio.xrebel.sdk.http.HttpServerResponseInterceptor;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;
import com.talnolio.xrebel.JavassistNames;

import java.io.File;

public class HttpServerResponseImplCBP extends JavassistClassBytecodeProcessor {

	/**
	 * One name is shared by the injected field and every code string, so they all refer to the
	 * same field.
	 */
	private static final String interceptorFieldName = JavassistNames.withXRebelPrefix("interceptor");
	/**
	 * Javassist source inserted at the start of write and end methods, where $1 is a ByteBuf
	 * parameter. It reads a copy of the buffer, so the caller's reader index is not moved, then
	 * releases that copy. It then replaces $1 with an unpooled buffer holding the interceptor's
	 * output. For example, 5 readable bytes give a 5-byte array passed to write. It does nothing
	 * when no interceptor is set or the argument is null.
	 */
	private static final String requestHookCode = 
		"  if(" + interceptorFieldName + " != null && $1 != null) {" +
		"    ByteBuf byteBuf = ((ByteBuf) $1).copy();" +
		"    byte[] bytes = new byte[byteBuf.readableBytes()];" +
		"    byteBuf.readBytes(bytes);" +
		"    byteBuf.release();" +
		"    $1 = io.netty.buffer.Unpooled.buffer().writeBytes(" + interceptorFieldName + ".write(bytes));" +
		"  }";

	@Override
	public void process(final ClassPool pool, final ClassLoader loader, final CtClass cc) throws CannotCompileException, NotFoundException {

		// Javassist resolves short names in injected source only through packages imported into
		// the pool. Without these imports, names such as ByteBuf or MimeMapping would fail to
		// compile.
		pool.importPackage(InjectionManager.class.getPackage().getName());
		pool.importPackage(XrHttpServerResponse.class.getPackage().getName());
		pool.importPackage(HttpServerResponseInterceptor.class.getPackage().getName());
		pool.importPackage(PseudoServletContext.class.getPackage().getName());
		pool.importPackage(RequestIntegration.class.getPackage().getName());
		pool.importPackage(RequestIntegrationFactory.class.getPackage().getName());
		pool.importPackage(File.class.getPackage().getName());
		pool.importPackage("java.nio.file.Files");
		pool.importPackage("java.nio.file.Path");
		pool.importPackage("io.netty.buffer.ByteBuf");
		pool.importPackage("io.vertx.core.buffer.Buffer");
		pool.importPackage("io.vertx.core.http.HttpHeaders");
		pool.importPackage("io.vertx.core.http.impl.MimeMapping");
		pool.importPackage("io.netty.handler.codec.http.LastHttpContent");

		// Every injected fireRequestFinally call passes this one per-response context.
		cc.addField(CtField.make(
			"PseudoServletContext __xr__context = " +
			"new PseudoServletContext(\"/\", \"/\");", cc)
		);
		cc.addField(CtField.make(
			"private InjectionManager __xr__injectionManager = null;", cc)
		);
		cc.addField(CtField.make("private HttpServerResponseInterceptor " + interceptorFieldName + " = null;", cc));
		// Initialised per response instance when the patched class is constructed.
		cc.addField(CtField.make("RequestIntegration __xr__ri = RequestIntegrationFactory.getInstance();", cc));

		// Until this setter runs, the interceptor field is null and every hook skips interception.
		cc.addMethod(CtMethod.make(
			"public void setXRebelInterceptor(HttpServerResponseInterceptor i) {" +
			"   " + interceptorFieldName + " = i;" +
			" } ", cc)
		);

		cc.addMethod(CtMethod.make(
			"public HttpServerResponseInterceptor getXRebelInterceptor() {" +
			"   return " + interceptorFieldName + ";" +
			" } ", cc)
		);

		cc.addMethod(CtMethod.make(
			"public void __xr__setInjectionManager(InjectionManager injection) {" +
			"  __xr__injectionManager = injection;" +
			"}",
		cc));

		// Adapter that delegates to the class's own sendFile(String) and returns this response.
		cc.addMethod(CtMethod.make(
			"public XrHttpServerResponse __xr__sendFile(String fileName) {" +
			"  this.sendFile(fileName);" +
			"  return (XrHttpServerResponse) this;" +
			"}",
		cc));

		// Passes the absolute path, so the rewritten sendFile resolves the same file.
		cc.addMethod(CtMethod.make(
			"public XrHttpServerResponse __xr__sendFile(File file) {" +
			"  this.sendFile(file.getAbsolutePath());" +
			"  return (XrHttpServerResponse) this;" +
			"}",
		cc));

		// For HTTP/2, handleClose is followed by the finished event. A CannotCompileException
		// anywhere in this block switches to the two-argument write, which also patches
		// end(ByteBuf).
		if (cc.getName().equals("io.vertx.core.http.impl.Http2ServerResponseImpl")) {
			try {
				cc.getDeclaredMethod("handleClose").insertAfter("{  __xr__ri.fireRequestFinally(__xr__context);}");
				cc.addMethod(CtMethod.make(
					"public XrHttpServerResponse __xr__write(String string) {" +
					"  write(Buffer.buffer(string).getByteBuf(), true, null);" +
					"  return (XrHttpServerResponse) this;" +
					"}", cc)
				);

				patchWrite(cc, pool.get(new String[]{"io.netty.buffer.ByteBuf", boolean.class.getName(), "io.vertx.core.Handler"}));

			} catch (CannotCompileException e) {
				cc.addMethod(CtMethod.make(
					"public XrHttpServerResponse __xr__write(String string) {" +
					"  write(Buffer.buffer(string).getByteBuf(), true);" +
					"  return (XrHttpServerResponse) this;" +
					"}",
				cc));
				patchEndForRequest(cc, pool.get(new String[]{"io.netty.buffer.ByteBuf"}));
				patchWrite(cc, pool.get(new String[]{"io.netty.buffer.ByteBuf", boolean.class.getName()}));
			}

		} else {
			// Writes the string, then finishes the response by hand while holding the connection
			// lock. It sends the empty last content, marks the response written, closes the
			// connection when keep-alive is off, completes the response and calls bodyEndHandler.
			// If the response is already closed, it returns right after the write.
			cc.addMethod(CtMethod.make(
				"public XrHttpServerResponse __xr__write(String string) {" +
				"  XrHttpServerResponse response = write(string);" +
				"  synchronized(conn) {" +
				"    if(closed) {" +
				"      return response;" +
				"    }" +
				"    conn.writeToChannel(LastHttpContent.EMPTY_LAST_CONTENT);" +
				"    written = true;" +
				"    if (!keepAlive) {" +
				"      closeConnAfterWrite();" +
				"    }" +
				"    conn.responseComplete();" +
				"    if (bodyEndHandler != null) {" +
				"       bodyEndHandler.handle(null);" +
				"    }" +
				"  }" +
				" return response;" +
				"}", cc)
			);

			// This class has end and write overloads that take a PromiseInternal.
			if (cc.getName().equals("io.vertx.core.http.impl.Http1xServerResponse")) {
				patchEndWithInterceptor(cc, pool.get(new String[]{"io.vertx.core.buffer.Buffer", "io.vertx.core.impl.future.PromiseInternal"}));
				patchWrite(cc, pool.get(new String[]{"io.netty.buffer.ByteBuf", "io.vertx.core.impl.future.PromiseInternal"}));

			} else {
				// Other HTTP/1 classes are tried in three steps: the ChannelPromise overloads,
				// then the single-argument ones, then end0 with write(ByteBuf, Handler). Each step
				// runs when the one before throws NotFoundException.
				try {
					patchEndWithInterceptor(cc, pool.get(new String[]{"io.vertx.core.buffer.Buffer", "io.netty.channel.ChannelPromise"}));
					patchWrite(cc, pool.get(new String[]{"io.netty.buffer.ByteBuf", "io.netty.channel.ChannelPromise"}));

				} catch (NotFoundException e) {
					try {
						patchEndWithInterceptor(cc, pool.get(new String[]{"io.vertx.core.buffer.Buffer"}));
						patchWrite(cc, pool.get(new String[]{"io.netty.buffer.ByteBuf"}));

					} catch (NotFoundException e1) {

						patchEnd0(cc, pool.get(new String[]{"io.netty.buffer.ByteBuf"}));
						patchWrite(cc, pool.get(new String[]{"io.netty.buffer.ByteBuf", "io.vertx.core.Handler"}));
					}

				}
			}
		}

		// Servlet-style adapters that map onto Vert.x header and status calls.
		cc.addMethod(CtMethod.make(
			"public java.lang.Iterable __xr__headers() {" +
			"  return (Iterable) this.headers();" +
			"}", cc)
		);

		cc.addMethod(CtMethod.make(
			"public void setHeader(String key, String value) {" +
			"  this.putHeader(key, value);" +
			"}", cc)
		);

		cc.addMethod(CtMethod.make(
			"public Object __xr__setStatusCode(int code) {"  +
			"  return (Object) this.setStatusCode(code);" +
			"}", cc)
		);

		cc.addMethod(CtMethod.make("public void setStatus(int sc) {" +
			"  this.setStatusCode(sc);" +
			"}", cc)
		);

		cc.addMethod(CtMethod.make(
			"public void setContentType(String value) {" +
			"  this.putHeader(HttpHeaders.CONTENT_TYPE, value);" +
			"}", cc)
		);

		cc.addMethod(CtMethod.make("public void setContentLength(int value) {" +
			"  this.putHeader(HttpHeaders.CONTENT_LENGTH, String.valueOf(value));" +
			"}", cc)
		);

		// Left empty, so keep-alive stays under the control of the Vert.x response.
		cc.addMethod(CtMethod.make("public void setKeepAlive() {}", cc));
		// Runs last. It adds the MIME helper method and replaces the sendFile body.
		patchSendFile(pool, loader, cc);
	}

	private void patchSendFile(final ClassPool pool, final ClassLoader loader, final CtClass cc) throws NotFoundException, CannotCompileException {
		// The generated return is "return ($r) this;" for HTTP/2. For the HTTP/1 doSendFile it is
		// a bare "return ;".
		final boolean isHttp2 = cc.getSimpleName().equals("Http2ServerResponseImpl");
		// vertx instances are named differently for http1 and http2 response impls.
		final String vertxRef = isHttp2 ? "this.stream.vertx" : "this.vertx";
		// the http2 impl's sendFile returns the response object.
		final String addReturnThis = isHttp2 ? "($r) this" : "";
		// HTTP/2 is matched by its full sendFile signature. Other classes take doSendFile by name
		// alone.
		final CtMethod sendFile = isHttp2
			? cc.getDeclaredMethod("sendFile", pool.get(new String[]{"java.lang.String", "long", "long", "io.vertx.core.Handler"}))
			: cc.getDeclaredMethod("doSendFile");
		// The copy keeps the original body under a new name. It must exist before setBody replaces
		// the body, so "$$" can forward the same arguments to it.
		final CtMethod copiedMethod = JavassistNames.copyMethod(sendFile);
		// delegates to the original method.
		final String apply = "return " + copiedMethod.getName() + "($$);";
		// when the method takes an offset, a non-zero offset is passed on unchanged.
		final String zeroPartCheck = sendFile.getParameterTypes().length > 2 ? "($2 != 0) ||" : "";
		// a completion handler, when the method takes one, is told of success after the end.
		String notifyHandler = "";
		// Builds a parameter reference from the index, so a Handler at index 3 becomes "$4". If
		// several Handlers are found, the last one wins.
		final CtClass[] paramTypes = sendFile.getParameterTypes();
		for (int i = 0; i < paramTypes.length; i++) {
			if (paramTypes[i].getName().equals("io.vertx.core.Handler")) {
				notifyHandler = "    if ($" + (i + 1) + " != null) { $" + (i + 1) + ".handle(io.vertx.core.Future.succeededFuture()); }";
			}
		}
		// Returns "" instead of null, so the ".contains" check in the new body never sees null.
		// "index.html" has its last dot at 5 and gives the extension "html". Names with no dot or
		// a trailing dot give "".
		cc.addMethod(CtNewMethod.make(
			"private static String __xr__MimeMapping__getMimeTypeForFilename(String filename) {" +
			"  int li = filename.lastIndexOf('.');" +
			"  if (li != -1 && li != filename.length() - 1) {" +
			"    String ext = filename.substring(li + 1, filename.length());" +
			"    String mime = MimeMapping.getMimeTypeForExtension(ext);" +
		"    if (mime != null) {" +
		"      return mime;" +
		"    }" +
			"  }" +
			"  return \"\";" +
			"}", cc)
		);

		// Only existing files whose MIME type contains "htm", with a zero offset where one is
		// taken, are read fully into memory. The response is sent chunked, as the interceptor may
		// change the body length. The body goes through the patched write, so the interceptor
		// applies. Any exception while reading or writing falls back to the original method.
		sendFile.setBody("{" +
		"  String filename = $1;" +
		"  File file = " + vertxRef + ".resolveFile(filename);" +
		"" +
		// If it's not a supported file type, or we don't find the file, we should just continue like normal.
		"  if (" +
		"    " + zeroPartCheck +
		"    (!__xr__MimeMapping__getMimeTypeForFilename(filename).contains(\"htm\")) ||" +
		"    (!file.exists())" +
		"  ) {" +
		"    " + apply +
		"  }" +
		"" +
		"  try {" +
		"    byte[] bytes = Files.readAllBytes(file.toPath());" +
		"    this.headers().remove(HttpHeaders.CONTENT_LENGTH);" +
		"    this.setChunked(true);" +
		"    this.write(Buffer.buffer(bytes));" +
		"    this.end();" +
		notifyHandler +
		"  }" +
		"  catch (Exception e) {" +
		"    " + apply +
		"  }" +
		"" +
		"  return " + addReturnThis + ";" +
		"}");
	}

	/**
	 * Runs before the Buffer-taking end, replacing the body with the interceptor's output. The
	 * finished event fires on every call, with or without an interceptor.
	 */
	private void patchEndWithInterceptor(final CtClass cc, final CtClass[] ccs) throws CannotCompileException, NotFoundException {
		cc.getDeclaredMethod("end", ccs).insertBefore(
		"{" +
		"  if(" + interceptorFieldName + " != null) {" +
		"    $1 = Buffer.buffer(" + interceptorFieldName + ".write($1.getBytes()));" +
		"  }" +
		"  __xr__ri.fireRequestFinally(__xr__context);" +
		"}");
	}

	/**
	 * Same as the Buffer variant, but for an end taking a ByteBuf, so it reuses the ByteBuf hook.
	 */
	private void patchEndForRequest(final CtClass cc, final CtClass[] ccs) throws CannotCompileException, NotFoundException {
		cc.getDeclaredMethod("end", ccs).insertBefore(
		"{" + requestHookCode +
		"  __xr__ri.fireRequestFinally(__xr__context);" +
		"}");
	}

	/**
	 * For classes where end0 is the ByteBuf overload patched in place of end.
	 */
	private void patchEnd0(final CtClass cc, final CtClass[] ccs) throws CannotCompileException, NotFoundException {
		cc.getDeclaredMethod("end0", ccs).insertBefore(
		"{" + requestHookCode +
		"  __xr__ri.fireRequestFinally(__xr__context);" +
		"}");
	}

	/**
	 * Only intercepts the bytes. The finished event is left to the end, end0 or handleClose hooks.
	 */
	private void patchWrite(final CtClass cc, final CtClass[] ccs) throws CannotCompileException, NotFoundException {
		cc.getDeclaredMethod("write", ccs).insertBefore(
		"{" + requestHookCode +
		"}");
	}
}
