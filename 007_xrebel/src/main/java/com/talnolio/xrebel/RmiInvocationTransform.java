/*
 * Instruments invokeRemoteMethod so that each call in it to java.rmi.server.RemoteRef.invoke is
 * timed and reported to the RMICollector singleton. A successful call is reported with its result;
 * a failed call is reported with its exception, which is then rethrown. If invokeRemoteMethod is
 * missing, process throws NotFoundException.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.rmi.RMICollector;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class RmiInvocationTransform extends AbstractBytecodeTransformer {

	@Override
	public void process(ClassPool pool, ClassLoader classLoader, CtClass clazz)
			throws CannotCompileException, NotFoundException {
		// Importing the Stopwatch package lets the inserted source name Stopwatch without its
		// package; RMICollector and Rethrower are written fully qualified instead.
		pool.importPackage(Stopwatch.class.getPackage().getName());
		CtMethod invokeMethod = clazz.getDeclaredMethod("invokeRemoteMethod");
		invokeMethod.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall methodCall) throws CannotCompileException {
				if(methodCall.getClassName().equals("java.rmi.server.RemoteRef") && methodCall.getMethodName().equals("invoke")) {
					// $0 is the RemoteRef target and $1 to $4 are the invoke arguments, which the
					// collector receives in the order $1, $0, $2, $3, $4. The stopwatch starts
					// just before $proceed, so the time it measures covers only the call.
					methodCall.replace("{"
							+ "  Stopwatch __xr__stopwatch = new Stopwatch();"
							+ "  Object ret = null;"
							+ "  try {"
							+ "    ret = $proceed($$);"
							+ "  } catch(Exception e) {"
							+ "    e.getStackTrace();"
							+ "    "  + RMICollector.class.getName() + ".getInstance().registerRemoteObjectInvocation($1, $0, $2, $3, $4, null, __xr__stopwatch.stop(), e);"
							+ "    "  + Rethrower.class.getName() + ".rethrow(e);"
							+ "  }"
							+ "  "  + RMICollector.class.getName() + ".getInstance().registerRemoteObjectInvocation($1, $0, $2, $3, $4, ret, __xr__stopwatch.stop(), null);"
							+ "  $_ = ret;"
							+ "}");
				}
			}
		});
	}

}
