/*
 * Reports I/O failures while a connection route is established. The original establishRoute code
 * is kept in a copy made by JavassistNames.copyMethod, and establishRoute gets a new body that
 * calls the copy inside a try block. On IOException, onError of the module from getHttpCore4Module
 * gets the fourth and fifth arguments plus the exception, and the exception is rethrown unchanged.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4CoreModule;
import com.talnolio.xrebel.JavassistNames;

public class HttpCore4RouteInstrumentor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) 
    throws CannotCompileException, NotFoundException 
  {
    final String hookCode = HttpCore4CoreModule.class.getName() + ".getHttpCore4Module(getClass().getClassLoader())";

    CtMethod connect = cc.getDeclaredMethod("establishRoute");
    // The copy has to be taken before setBody, because setBody replaces the original code; the new
    // body calls the copy by its name with the same arguments.
    final CtMethod copy = JavassistNames.copyMethod(connect);
    connect.setBody(
            "{"
            + "  try {"
            + "    " + copy.getName() + "($$);"
            + "  }"
            + "  catch(java.io.IOException e) {"
            + "    " + hookCode + ".onError($4, $5, e);"
            + "    throw e;"
            + "  }"
            + "}");
  }
}
