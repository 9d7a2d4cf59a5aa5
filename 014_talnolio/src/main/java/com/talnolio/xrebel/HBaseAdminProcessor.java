/*
 * Adds timing and query recording to an HBase admin class, covering table creation and deletion.
 * process picks the target methods, and instrumentMethod turns each one into a wrapper. The
 * wrapper enters QueryCollectionMonitor, builds a query string from the first argument and starts
 * a Stopwatch. It then calls a renamed copy of the original method and exits the monitor in a
 * finally block. Finally it passes the elapsed time, a fixed op code and the query to the injected
 * HBaseCollector.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.QueryCollectionMonitor;
import com.talnolio.xrebel.sdk.io.hbase.HBaseCollector;
import com.talnolio.xrebel.sdk.io.hbase.HBaseOpCode;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.JavassistNames;

public class HBaseAdminProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // Imports the Stopwatch package so the generated source below can use the bare name Stopwatch.
    pool.importPackage(Stopwatch.class.getPackage().getName());

    instrumentMethod(cc, cc.getDeclaredMethod("createTable", new CtClass[] { pool.get("org.apache.hadoop.hbase.HTableDescriptor"), pool.get("byte[][]") }), HBaseOpCode.CREATE_TABLE, "$1.toString()");

    // The TableName overload is tried first; if that class or overload cannot be found,
    // deleteTable(byte[]) is instrumented instead, and its name is decoded with Bytes.toString.
    try {
      CtClass tableNameClass = pool.get("org.apache.hadoop.hbase.TableName");
      instrumentMethod(cc, cc.getDeclaredMethod("deleteTable", new CtClass[]{tableNameClass}), HBaseOpCode.DELETE_TABLE, "$1.toString()");
    } catch (NotFoundException e) {
      instrumentMethod(cc, cc.getDeclaredMethod("deleteTable", new CtClass[]{pool.get("byte[]")}), HBaseOpCode.DELETE_TABLE, "org.apache.hadoop.hbase.util.Bytes.toString($1)");
    }
  }

  /**
   * getQuery is a source expression evaluated before the original runs. The generated body has no
   * return statement, so the target method must return void.
   */
  private void instrumentMethod(CtClass cc, CtMethod method, HBaseOpCode opCode, String getQuery) throws NotFoundException, CannotCompileException {
    String oldMethodName = JavassistNames.withXRebelPrefix(method.getName());
    // The original body survives under the prefixed name, and the new body below delegates to it
    // with all arguments ($$).
    cc.addMethod(CtNewMethod.copy(method, oldMethodName, cc, null));
    // addQuery sits after the try/finally, so a query is recorded only when the original call
    // returns normally; the monitor is exited in either case.
    method.setBody(
      "{" + 
        "  " + QueryCollectionMonitor.class.getName() + ".enter();" +
        "  String __xr__query = " + getQuery + ";" +
        "  Stopwatch __xr__watch = new Stopwatch();" +
        "  " + HBaseOpCode.class.getName() + " __xr__opCode = " + HBaseOpCode.class.getName() + "." + opCode.name() + ";" +
        "  try {" +
        "    " + oldMethodName + "($$);" +
        "  } finally { " + QueryCollectionMonitor.class.getName() + ".exit(); }" +
        "  " + inject(HBaseCollector.class) + ".addQuery(__xr__watch.stop(), __xr__opCode, __xr__query);" +
       "}");
  }
}
