/*
 * Rewrites an HBase table class so that each single-row and batch operation is timed and reported
 * to HBaseCollector. process makes the class implement XrHBaseQuery. For each target method it
 * copies the original body under a prefixed name, then replaces the original with a wrapper. The
 * wrapper calls QueryCollectionMonitor.enter(), runs the copy, calls exit() in a finally block and
 * records the elapsed time with a query string. The five single-operation methods are required, so
 * a missing one makes process throw NotFoundException. A missing batch overload is skipped and
 * left unchanged.
 */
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
import com.talnolio.xrebel.sdk.io.hbase.XrHBaseQuery;
import com.talnolio.xrebel.sdk.time.Stopwatch;

public class HBaseTableInstrumentation extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // The generated bodies write "new Stopwatch()" unqualified, so its package must be imported
    // into the pool or compiling them fails.
    pool.importPackage(Stopwatch.class.getPackage().getName());

    CtClass xrQuery = pool.get(XrHBaseQuery.class.getName());
    clazz.addInterface(xrQuery);
    // doPut and delete are wrapped as void, while append, get and getScanner keep and return the
    // copy's result. A lookup with no parameter types matches by name alone.
    instrumentVoid(clazz, clazz.getDeclaredMethod("doPut"));
    instrumentTimed(clazz, clazz.getDeclaredMethod("append"));
    // get and delete are pinned to their single Get or Delete overloads, because the wrapper reads
    // $1 as one operation object.
    instrumentTimed(clazz, clazz.getDeclaredMethod("get", new CtClass[]{pool.get("org.apache.hadoop.hbase.client.Get")}));
    instrumentTimed(clazz, clazz.getDeclaredMethod("getScanner"));
    instrumentVoid(clazz, clazz.getDeclaredMethod("delete", new CtClass[]{pool.get("org.apache.hadoop.hbase.client.Delete")}));

    try {
      // Each batch overload sits in its own try, so a missing signature skips only that overload
      // and the rest are still tried.
      instrumentBatch(clazz, clazz.getDeclaredMethod("batchCallback", new CtClass[]{
          pool.get("java.util.List"),
          pool.get("java.lang.Object[]"),
          pool.get("org.apache.hadoop.hbase.client.coprocessor.Batch$Callback")
      }), false);
    } catch (NotFoundException e) {}

    try {
      instrumentBatch(clazz, clazz.getDeclaredMethod("batch", new CtClass[]{
          pool.get("java.util.List"),
          pool.get("java.lang.Object[]")
      }), false);
    } catch (NotFoundException e) {}

    // This one-argument overload is the only batch wrapped with returnResult true, so its wrapper
    // declares a variable of the method's return type and returns it.
    try {
      instrumentBatch(clazz, clazz.getDeclaredMethod("batch", new CtClass[]{
          pool.get("java.util.List")
      }), true);
    } catch (NotFoundException e) {}
  }

  private void instrumentTimed(CtClass clazz, CtMethod method) throws NotFoundException, CannotCompileException {
    instrumentMethod(clazz, method, true);
  }

  private void instrumentVoid(CtClass clazz, CtMethod method) throws NotFoundException, CannotCompileException {
    instrumentMethod(clazz, method, false);
  }

  /**
   * Example for get(Get): the query text is $1.toString(), and the op code comes from the
   * argument's simple class name upper-cased ("GET") through HBaseOpCode.valueOf. All of this
   * happens before the timer starts and before the copy runs, so a null first argument fails at
   * toString without reaching the original body.
   */
  private void instrumentMethod(CtClass clazz, CtMethod method, boolean returnValue) throws NotFoundException, CannotCompileException {
    final String methodName = JavassistNames.withXRebelPrefix(method.getName());
    // The copy must exist before setBody, because the new body calls it by name and would not
    // compile otherwise.
    clazz.addMethod(CtNewMethod.copy(method, methodName, clazz, null));

    String code = "{";
    code += "  " + QueryCollectionMonitor.class.getName() + ".enter();";
    code += "  String __xr__query = $1.toString();";
    code += "  Stopwatch __xr__watch = new Stopwatch();";
    code += "  " + HBaseOpCode.class.getName() + " __xr__opCode = " + HBaseOpCode.class.getName() + ".valueOf($1.getClass().getSimpleName().toUpperCase());";
    code += "  " + (returnValue ? method.getReturnType().getName() + " result;" : "");
    code += "  try {";
    // $$ forwards every original argument unchanged to the copy.
    code += "    " + (returnValue ? "result = " : "") + methodName + "($$);";
    code += "  } finally { ";
    code += "    " + QueryCollectionMonitor.class.getName() + ".exit();";
    code += "  }";
    // This runs only after the copy returns normally. An exception leaves through the finally
    // block after exit() and records nothing.
    code += "  " + HBaseCollector.class.getName() + ".getInstance().addQuery(__xr__watch.stop(), __xr__opCode, __xr__query);";
    code += "  " + (returnValue ? "return result;" : "");
    code += "}";

    method.setBody(code);
  }

  /**
   * Builds the query text before starting the Stopwatch, so string building is not timed. Each Row
   * appends a newline and either its op code's toQueryString or its raw toString when
   * valueOfOrNull gives null. Two rows give "Batch queries: \n<row1>\n<row2>", and an empty list
   * gives "Batch queries: ".
   */
  private void instrumentBatch(CtClass clazz, CtMethod method, boolean returnResult) throws CannotCompileException, NotFoundException {
    final String methodName = JavassistNames.withXRebelPrefix(method.getName());
    clazz.addMethod(CtNewMethod.copy(method, methodName, clazz, null));

    String code = "{";
    code += "  " + QueryCollectionMonitor.class.getName() + ".enter();";
    code += "  String __xr__query = \"\";";
    code += "  for(int i = 0; i < $1.size(); i++) {";
    code += "    org.apache.hadoop.hbase.client.Row action = $1.get(i);";
    code += "    " + HBaseOpCode.class.getName() + " __xr__opCode = " + HBaseOpCode.class.getName() + ".valueOfOrNull(action.getClass().getSimpleName().toUpperCase());";
    code += "    if(__xr__opCode != null) { __xr__query += \"\\n\" + __xr__opCode.toQueryString(action.toString()); }";
    code += "    else { __xr__query += \"\\n\" + action.toString(); }";
    code += "  }";
    code += "  __xr__query = \"Batch queries: \" + __xr__query;";
    code += "  Stopwatch __xr__watch = new Stopwatch();";
    code += "  " + (returnResult ? method.getReturnType().getName() + " result;" : "");
    code += "  try {";
    code += "    " + (returnResult ? "result = " : "") + methodName + "($$);";
    code += "  } finally { " + QueryCollectionMonitor.class.getName() + ".exit(); }";
    // This addQuery overload takes no op code, since a batch can mix operation kinds.
    code += "  " + HBaseCollector.class.getName() + ".getInstance().addQuery(__xr__watch.stop(), __xr__query);";
    code += "  " + (returnResult ? "return result;" : "");
    code += "}";

    method.setBody(code);
  }

}
