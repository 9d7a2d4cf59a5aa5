package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.QueryCollectionMonitor;
import com.talnolio.xrebel.sdk.io.hbase.HBaseCollector;
import com.talnolio.xrebel.sdk.io.hbase.HBaseOpCode;
import com.talnolio.xrebel.sdk.time.Stopwatch;

public class HBaseAdminInstrumenter extends AbstractBytecodeTransformer {

  /**
   * This class instruments some methods of the org.apache.hadoop.hbase.client.HBaseAdmin class.
   * <pre>
   *  Modified method:                  Class:				        Call is collected as:
   *  createTable                       HBaseAdmin            CREATE_TABLE
   *  deleteTable                       HBaseAdmin            DELETE_TABLE
   * </pre>
   */
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // Makes the short name Stopwatch usable in the generated body.
    pool.importPackage(Stopwatch.class.getPackage().getName());

    // public void createTable(HTableDescriptor desc,byte[][] splitKeys) throws IOException
    wrapWithTiming(cc, cc.getDeclaredMethod("createTable",
          new CtClass[] {pool.get("org.apache.hadoop.hbase.HTableDescriptor"), pool.get("byte[][]")}),
        HBaseOpCode.CREATE_TABLE, "$1.toString()");

    // public void deleteTable(TableName tableName) throws IOException
    // or, when TableName is missing:
    // public void deleteTable(byte[] tableName) throws IOException
    try {
      // When TableName is missing, the catch block wraps the byte[] overload instead. The Bytes
      // helper converts the raw name to a string for the query text.
      CtClass tnClass = pool.get("org.apache.hadoop.hbase.TableName");
      wrapWithTiming(cc, cc.getDeclaredMethod("deleteTable", new CtClass[] {tnClass}),
          HBaseOpCode.DELETE_TABLE, "$1.toString()");
    } catch (NotFoundException e) {
      wrapWithTiming(cc, cc.getDeclaredMethod("deleteTable", new CtClass[] {pool.get("byte[]")}),
          HBaseOpCode.DELETE_TABLE, "org.apache.hadoop.hbase.util.Bytes.toString($1)");
    }

  }

  /**
   * The query expression is evaluated before the timer starts, so building it is not timed. The
   * query is recorded only when the copied call returns normally; an exception skips addQuery,
   * while exit still runs. The copy takes the original body under an XRebel-prefixed name.
   */
  private void wrapWithTiming(CtClass cc, CtMethod method, HBaseOpCode op, String query) throws NotFoundException, CannotCompileException {
    // copy the method
    String copy = JavassistNames.withXRebelPrefix(method.getName());
    // Passing null as the map keeps the copied method's types unchanged.
    cc.addMethod(CtNewMethod.copy(method, copy, cc, null));

    // wrap the method with collection code
    method.setBody(
      "{" +
      "  " + QueryCollectionMonitor.class.getName() + ".enter();" +
      "  String __xr__query = " + query + ";" +
      "  Stopwatch __xr__watch = new Stopwatch();" +
      "  " + HBaseOpCode.class.getName() + " __xr__opCode = " + HBaseOpCode.class.getName() + "." + op.name() + ";" +
      "  try {" +
      "    " + copy + "($$);" +
      "  } finally { " + QueryCollectionMonitor.class.getName() + ".exit(); }" +
      "  " + HBaseCollector.class.getName() + ".getInstance().addQuery(__xr__watch.stop(), __xr__opCode, __xr__query);" +
      "}");
  }
}
