/*
 * A Javassist transformer that rewrites a WebSphere web container class's handleRequest. It copies
 * the method under a prefixed name with an extra boolean[] flag parameter. At the line of its
 * isSecurityEnabled() call, the copy fires a raw-request event that may end the request, then
 * fires before-request and sets the flag. The original body then only calls the copy and, in
 * finally, fires request-finally when the flag is set. process imports the packages that the
 * injected source strings use unqualified, and then runs the rewrite.
 */
package com.talnolio.xrebel.reqint.websphere;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.AttributeInfo;
import com.talnolio.xrebel.bundled.javassist.bytecode.CodeAttribute;
import com.talnolio.xrebel.bundled.javassist.bytecode.LocalVariableTypeAttribute;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.RootMethodDescriber;

public class WebappCBP extends AbstractBytecodeTransformer {

    private static final Logger logger = LoggerFactory.getLogger("XRebel");

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException,
                                                                       NotFoundException {
        pool.importPackage("com.talnolio.xrebel.sdk.request");
        pool.importPackage("com.talnolio.xrebel.sdk.servlet");

        instrumentHandleRequest(pool, cc);
    }

    private void instrumentHandleRequest(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
        // ThreadContextHelper is imported from whichever of the two util packages the pool can
        // resolve, because the injected code names it unqualified.
        if (pool.getOrNull("com.ibm.ws.webcontainer.util.ThreadContextHelper") != null) {
            pool.importPackage("com.ibm.ws.webcontainer.util");
        } else {
            pool.importPackage("com.ibm.wsspi.webcontainer.util");
        }

        String xrMethodName = "handleRequest";

        final String handleRequestXR = JavassistNames.withXRebelPrefix(xrMethodName);
        CtMethod method = JavassistNames.getOriginalMethod(cc.getDeclaredMethod(xrMethodName));
        CtMethod methodXR = CtNewMethod.copy(method, handleRequestXR, cc, null);
        // A one-element array lets the anonymous editor hand a result out. If there are several
        // isSecurityEnabled calls, the last one visited wins, and 0 means none was found.
        final int[] lineNumbers = new int[1];
        methodXR.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall call) throws CannotCompileException {
                if ("isSecurityEnabled".equals(call.getMethodName())) {
                    lineNumbers[0] = call.getLineNumber();
                }
            }
        });
        final int securityEnabledInvocationLineNumber = lineNumbers[0];
        // Returning here leaves the class unchanged, because the copy has not yet been added and
        // the original body is untouched.
        if (securityEnabledInvocationLineNumber == 0) {
            logger.info("No isSecurityEnabled() invocation found in " + cc.getName() + "." + methodXR.getName() + "()");
            return;
        }
        // The flag array becomes the copy's last parameter. This is why the statement below reads
        // it as $N, where N is the new parameter count.
        methodXR.addParameter(pool.get(boolean[].class.getName()));
        cc.addMethod(methodXR);
        final String OLD_CL = "__oldCL";
        final String CL = "__cl";
        final String beforeCalledName = JavassistNames.withXRebelPrefix("beforeCalled");
        methodXR.addLocalVariable(beforeCalledName, pool.get(boolean[].class.getName()));
        methodXR.insertBefore(beforeCalledName + " = $" + methodXR.getParameterTypes().length + ";");
        // If fireRawRequest returns true, the copy returns without setting the flag, so the
        // wrapper skips fireRequestFinally. Otherwise fireBeforeRequest runs with the webapp's
        // class loader set through ThreadContextHelper. The previous loader is restored afterwards
        // unless the webapp loader was null. The flag is set only after fireBeforeRequest returns
        // normally.
        methodXR.insertAt(securityEnabledInvocationLineNumber, new StringBuilder().
            append("{  RequestIntegration __ri = RequestIntegrationFactory.getInstance();").
            append("  XrServletContext __sc = (XrServletContext) this;").
            append("  if (__ri.fireRawRequest(__sc, $1, $2))").
            append("    return;").
            append("  ClassLoader " + OLD_CL + " = Thread.currentThread().getContextClassLoader();").
            append("  ClassLoader " + CL + " = getClassLoader();").
            append("  if (" + CL + " == null) {").
            append("    " + OLD_CL + " = null;").
            append("  }").
            append("  try {").
            append("    if (" + CL + " != null) {").
            append("      ThreadContextHelper.setClassLoader(" + CL + ");").
            append("    } ").
            append("    __ri.fireBeforeRequest(__sc, $1, ").append(RootMethodDescriber.buildRootInfo(cc, cc.getName() + "." + xrMethodName)).append(");").
            append("  }").
            append("  finally {").
            append("    if (").append(OLD_CL).append(" != null) {").
            append("      ThreadContextHelper.setClassLoader(").append(OLD_CL).append(");").
            append("    }").
            append("  }").
            append("  ").append(beforeCalledName).append("[0] = true;").
            append("}").
            toString());
        // Removes the copy's LocalVariableTypeTable attribute after the parameter and local were
        // added. If there is none, getAttribute gives null and the remove changes nothing.
        CodeAttribute codeAttribute = methodXR.getMethodInfo().getCodeAttribute();
        AttributeInfo localVars = codeAttribute.getAttribute(LocalVariableTypeAttribute.tag);
        codeAttribute.getAttributes().remove(localVars);

        // The original method becomes a wrapper. It allocates the flag, passes all original
        // arguments ($$) plus the flag to the copy, and in finally fires fireRequestFinally under
        // the webapp class loader only when before-request fired. A request that reached
        // fireBeforeRequest therefore gets its finally event even when handling throws.
        method.setBody(new StringBuilder().
            append("{  boolean[] ").append(beforeCalledName).append(" = new boolean[1];").
            append("  try {").
            append("    ").append(handleRequestXR).append("($$, ").append(beforeCalledName).append(");").
            append("  }").
            append("  finally {").
            append("    RequestIntegration __ri = RequestIntegrationFactory.getInstance();").
            append("    XrServletContext __sc = (XrServletContext) this;").
            append("    ClassLoader ").append(OLD_CL).append(" = Thread.currentThread().getContextClassLoader();").
            append("    ClassLoader ").append(CL).append(" = getClassLoader();").
            append("    if (").append(CL).append(" == null)").
            append("      ").append(OLD_CL).append(" = null;").
            append("    if (").append(beforeCalledName).append("[0]) {").
            append("      try {").
            append("        if (").append(CL).append(" != null) {").
            append("          ThreadContextHelper.setClassLoader(").append(CL).append(");").
            append("        } ").
            append("        __ri.fireRequestFinally(__sc);").
            append("      }").
            append("      finally {").
            append("        if (").append(OLD_CL).append(" != null)").
            append("          ThreadContextHelper.setClassLoader(").append(OLD_CL).append(");").
            append("      }").
            append("    }").
            append("  }").
            append("}").
            toString());
    }
}
