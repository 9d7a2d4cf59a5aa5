/*
 * Instruments an HBase table class so that single operations and batches are timed and recorded.
 * process marks the class as XrHBaseQuery and picks the methods to wrap. instrumentQuery and
 * instrumentBatch each copy a method under a prefixed name and replace its body. The new body
 * enters QueryCollectionMonitor, calls the copy and exits the monitor in finally. It then sends
 * the elapsed time and a query string to the injected HBaseCollector. Single operations also pass
 * an op code derived from the argument's class.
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
import com.talnolio.xrebel.sdk.io.hbase.XrHBaseQuery;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.JavassistNames;

public class HBaseTableProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // Imports the Stopwatch package so the generated bodies can refer to Stopwatch unqualified.
    pool.importPackage(Stopwatch.class.getPackage().getName());
    // Only the interface is declared here; no members are added for it.
    cc.addInterface(pool.get(XrHBaseQuery.class.getName()));

    // getDeclaredMethod with only a name returns the first declared method of that name, so
    // overloads of doPut, append and getScanner are not told apart.
    instrumentNoResult(cc, cc.getDeclaredMethod("doPut"));

    instrumentWithResult(cc, cc.getDeclaredMethod("append"));
    instrumentWithResult(cc, cc.getDeclaredMethod("get", new CtClass[] { pool.get("org.apache.hadoop.hbase.client.Get") }));
    instrumentWithResult(cc, cc.getDeclaredMethod("getScanner"));
    instrumentNoResult(cc, cc.getDeclaredMethod("delete", new CtClass[] { pool.get("org.apache.hadoop.hbase.client.Delete") }));

    // The three batch overloads are each optional: a missing class or method is skipped without
    // affecting the others. Only batch(List) is wrapped with a returned result.
    try {
      instrumentBatch(cc, cc.getDeclaredMethod("batchCallback", new CtClass[] { pool.get("java.util.List"), pool.get("java.lang.Object[]"), pool.get("org.apache.hadoop.hbase.client.coprocessor.Batch$Callback") }), false);
    } catch (NotFoundException e) {
      // ignore, method not present in this HBase version
    }
    try {
      instrumentBatch(cc, cc.getDeclaredMethod("batch", new CtClass[] { pool.get("java.util.List"), pool.get("java.lang.Object[]") }), false);
    } catch (NotFoundException e) {
      // ignore, method not present in this HBase version
    }
    try {
      instrumentBatch(cc, cc.getDeclaredMethod("batch", new CtClass[] { pool.get("java.util.List") }), true);
    } catch (NotFoundException e) {
      // ignore, method not present in this HBase version
    }
  }

  private void instrumentWithResult(CtClass cc, CtMethod method) throws NotFoundException, CannotCompileException {
    instrumentQuery(cc, method, true);
  }

  private void instrumentNoResult(CtClass cc, CtMethod method) throws NotFoundException, CannotCompileException {
    instrumentQuery(cc, method, false);
  }

  /**
   * The op code is the upper-cased simple class name of the first argument; for a Get argument,
   * "Get" becomes "GET" and HBaseOpCode.valueOf("GET") is used. Argument types therefore need a
   * matching HBaseOpCode constant. When withResult is true, the original's return value is stored
   * in a local of the method's declared return type and returned after recording.
   */
  private void instrumentQuery(CtClass cc, CtMethod method, boolean withResult) throws NotFoundException, CannotCompileException {
    String oldMethodName = JavassistNames.withXRebelPrefix(method.getName());
    cc.addMethod(CtNewMethod.copy(method, oldMethodName, cc, null));
    method.setBody(
      "{" +
        "  " + QueryCollectionMonitor.class.getName() + ".enter();" +
        "  String __xr__query = $1.toString();" +
        "  Stopwatch __xr__watch = new Stopwatch();" +
        "  " + HBaseOpCode.class.getName() + " __xr__opCode = " + HBaseOpCode.class.getName() + ".valueOf($1.getClass().getSimpleName().toUpperCase());" +
        "  " + (withResult ? method.getReturnType().getName() + " result;" : "") +
        "  try {" +
        "    " + (withResult ? "result = " : "") + oldMethodName + "($$);" +
        "  } finally { " +
        "    " + QueryCollectionMonitor.class.getName() + ".exit(); " +
        "  }" +
        "  " + inject(HBaseCollector.class) + ".addQuery(__xr__watch.stop(), __xr__opCode, __xr__query);" +
        "  " + (withResult ? "return result;" : "") +
      "}"
    );
  }

  /**
   * Builds one string covering every action in the List argument before the stopwatch starts, so
   * building it is not timed. For a Put then a Delete this gives "Batch queries: " followed by
   * "\n" plus PUT's toQueryString of the put, then "\n" plus DELETE's toQueryString of the delete.
   * Actions whose class name has no op code (valueOfOrNull returns null) contribute their plain
   * toString. Batches are recorded through the addQuery overload that takes no op code.
   */
  private void instrumentBatch(CtClass cc, CtMethod method, boolean withResult) throws CannotCompileException, NotFoundException {
    String oldMethodName = JavassistNames.withXRebelPrefix(method.getName());
    cc.addMethod(CtNewMethod.copy(method, oldMethodName, cc, null));
    method.setBody(
      "{" +
        "  " + QueryCollectionMonitor.class.getName() + ".enter();" +
        "  String __xr__query = \"\";" +
        "  for(int i = 0; i < $1.size(); i++) {" +
        "    org.apache.hadoop.hbase.client.Row action = $1.get(i);" +
        "    " + HBaseOpCode.class.getName() + " __xr__opCode = " + HBaseOpCode.class.getName() + ".valueOfOrNull(action.getClass().getSimpleName().toUpperCase());" +
        "    if(__xr__opCode != null) { __xr__query += \"\\n\" + __xr__opCode.toQueryString(action.toString()); }" +
        "    else { __xr__query += \"\\n\" + action.toString(); }" +
        "  }" +
        "  __xr__query = \"Batch queries: \" + __xr__query;" +
        "  Stopwatch __xr__watch = new Stopwatch();" +
        "  " + (withResult ? method.getReturnType().getName() + " result;" : "") +
        "  try {" +
        "    " + (withResult ? "result = " : "") + oldMethodName + "($$);" +
        "  } finally { " + QueryCollectionMonitor.class.getName() + ".exit(); }" +
        "  " + inject(HBaseCollector.class) + ".addQuery(__xr__watch.stop(), __xr__query);" +
        "  " + (withResult ? "return result;" : "") +
      "}"
    );
  }

}
