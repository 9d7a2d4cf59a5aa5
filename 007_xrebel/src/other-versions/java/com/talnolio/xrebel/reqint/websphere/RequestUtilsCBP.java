/*
 * Edits getPostBody so that its cast to the HTTP input stream type also accepts a wrapping stream,
 * which it unwraps by reflection. A class without getPostBody is left unchanged.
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
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;

public class RequestUtilsCBP extends AbstractBytecodeTransformer {
  private static final Logger log = LoggerFactory.getLogger("RequestUtilsCBP");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    try {
      CtMethod getPostBody = cc.getDeclaredMethod("getPostBody");

      // The ExprEditor visits each cast expression in getPostBody, and casts to any other type
      // return without change.
      getPostBody.instrument(new ExprEditor() {
        @Override
        public void edit(Cast c) throws CannotCompileException {
          // When $1 is not already the target type, getWrappedStream is called reflectively with
          // no arguments and its result is cast. A value without that method throws at runtime.
          try {
            CtClass objectType = c.getType();
            String className = objectType.getName();
            // Only the exact class name matches, so casts to subclasses or interfaces are not
            // rewritten.
            if (!className.equals("com.ibm.ws.webcontainer.srt.http.HttpInputStream"))
              return;

            // the stream may be wrapped, so unwrap it instead of casting directly
            c.replace(
              "if ($1 instanceof com.ibm.ws.webcontainer.srt.http.HttpInputStream) { " +
                  "  $_ = (com.ibm.ws.webcontainer.srt.http.HttpInputStream) $1; " +
              "} else { " +
                  "  $_ = (com.ibm.ws.webcontainer.srt.http.HttpInputStream) $1.getClass().getMethod(\"getWrappedStream\", new Class[0]).invoke($1, new Object[0]);" +
              "}"
            );
          } catch (NotFoundException e) {
            // A cast whose type cannot be resolved is logged and left as it is, and instrument
            // goes on to the remaining casts.
            log.error("Could not get type of cast", e);
          }
        } });

    } catch (NotFoundException e) {
    }

  }

}
