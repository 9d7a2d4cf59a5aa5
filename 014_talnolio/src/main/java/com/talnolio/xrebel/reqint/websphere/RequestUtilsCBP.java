/*
 * Patches getPostBody in a request-utility class so it accepts input streams that wrap an
 * HttpInputStream. Each cast to HttpInputStream in that method is replaced with code that keeps
 * the plain cast when the value already is one. Otherwise the code calls getWrappedStream
 * reflectively and casts the result. If getPostBody is absent, the class is left unchanged.
 */
package com.talnolio.xrebel.reqint.websphere;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.Cast;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class RequestUtilsCBP extends JavassistClassBytecodeProcessor {
	private static final Logger log = LoggerFactory.getLogger("RequestUtilsCBP");
	
	@Override
	public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
		// casts to HttpInputStream unwrap a wrapped stream via getWrappedStream()
		try {
			CtMethod m = clazz.getDeclaredMethod("getPostBody");
			m.instrument(new ExprEditor() {
				@Override
				public void edit(Cast c) throws CannotCompileException {
					try {
						// Only casts to this exact type are replaced; other casts in getPostBody
						// keep their original bytecode.
						if (c.getType().getName().equals("com.ibm.ws.webcontainer.srt.http.HttpInputStream")) {
							StringBuilder code = new StringBuilder();
							// In a cast replacement, $1 is the value being cast and $_ is the
							// result. getMethod finds only a public no-argument getWrappedStream.
							// A failed lookup or a result of the wrong type raises an exception
							// out of getPostBody.
							code.append("if ($1 instanceof com.ibm.ws.webcontainer.srt.http.HttpInputStream) {");
							code.append("  $_ = (com.ibm.ws.webcontainer.srt.http.HttpInputStream) $1;");
							code.append("} else {");
							code.append("  $_ = (com.ibm.ws.webcontainer.srt.http.HttpInputStream) $1.getClass().getMethod(\"getWrappedStream\", new Class[0]).invoke($1, new Object[0]);");
							code.append("}");
							c.replace(code.toString());
						}
					} catch (NotFoundException nfe) {
						// If the cast's type cannot be resolved, the error is logged and that cast
						// is left as it was.
						log.error("Could not get type of cast", nfe);
					}
				}
			});
		} catch (NotFoundException nfe) {}
	}
}
