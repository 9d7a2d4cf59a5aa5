/*
 * Rewrites the servlet's service() method at load time: each sendFile() call inside it is replaced
 * by source that writes the cached entry's path to the response output stream and then sets the
 * content length from the cached length. The inserted source refers to locals named cache, res and
 * cRes, so it assumes service() has variables by those names in scope at each sendFile() call.
 */
package com.talnolio.xrebel.reqint.resin;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Replaces the {@code sendFile()} call in {@code service()} with writing the
 * cached path to the response output stream and setting the content length.
 */
public class FileServletCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader l, CtClass c) throws NotFoundException, CannotCompileException {
		// Imported so that the injected source can name types from the sdk http package without
		// full qualification.
		cp.importPackage("com.talnolio.xrebel.sdk.http");

		CtMethod m = c.getDeclaredMethod("service");
		m.instrument(new ExprEditor() {

			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				String methodName = m.getMethodName();
				// Only calls named sendFile are replaced, whatever class declares them; every
				// other call in service() is left as it was.
				if ("sendFile".equals(methodName)) {
					StringBuilder sb = new StringBuilder();
					sb.append("cache.getPath().writeToStream(res.getOutputStream()); ");
					sb.append("cRes.setContentLength(cache.getLength()); ");
					String body = sb.toString();
					m.replace(body);
				}
			}
		});
	}
}
