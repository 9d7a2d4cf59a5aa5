/*
 * Rewrites a connection class's createStatement, prepareStatement and prepareCall so each call
 * registers a statement spy around the original body. process drops excluded names and then
 * selects classes by a Connection hierarchy filter or by an internal-name set. instrument skips
 * interfaces and classes already marked as patched, picks a query type from the package and the
 * enabled plugins, and moves each original body into a renamed copy before replacing it. It then
 * adds java.sql.Connection when the class file does not list it directly. counter keeps the copy
 * names distinct across every class this instance patches.
 */
package com.talnolio.xrebel.cbp;

import com.talnolio.xrebel.util.cbp.PatchOnceHelper;
import com.talnolio.xrebel.ClassHierarchyFilter;
import com.talnolio.xrebel.PluginEnablementChecker;
import com.talnolio.xrebel.analyzer.XRCallableStatementSpy;
import com.talnolio.xrebel.analyzer.XRPreparedStatementSpy;
import com.talnolio.xrebel.analyzer.XRStatementSpy;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.helper.JdbcSpies;
import com.talnolio.xrebel.helper.XRInvocationHandler;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.protocol.IOQueryData.QueryType;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class JdbcStatementProcessor extends ConditionalJavassistClassBytecodeProcessor {

  private final PluginEnablementChecker pluginContext;
  private final AtomicInteger counter = new AtomicInteger();
  private final Set<String> classNames;
  private final ClassHierarchyFilter filter;

  /**
   * In recursive mode the filter is rooted at java.sql.Connection. Otherwise classNames must be
   * non-null and is stored in internal form, for example "a.b.C" becomes "a/b/C".
   */
  public JdbcStatementProcessor(PluginEnablementChecker pluginContext, String[] classNames, boolean recursive) {
    this.pluginContext = pluginContext;
    if (recursive) {
      this.classNames = null;
      this.filter = JdbcClassSelector.createFilter(new Class[]{ Connection.class }, classNames);
    } else {
      this.classNames = new HashSet<String>();
      for (String className : classNames) {
        this.classNames.add(className.replace('.', '/'));
      }
      this.filter = null;
    }
  }

  /**
   * Neither a filter nor a name set is used, so every non-excluded class reaches the inherited
   * process.
   */
  public JdbcStatementProcessor(PluginEnablementChecker pluginContext) {
    this.pluginContext = pluginContext;
    this.classNames = null;
    this.filter = null;
  }

  public byte[] process(ClassLoader classLoader, String className, byte[] classFileBuffer) {
    if (JdbcClassSelector.isExcluded(className)) {
      return null;
    }
    if (filter != null) {
      if (!filter.check(classFileBuffer).result) {
        return null;
      }
    } else if (classNames != null && !classNames.contains(className)) {
      return null;
    }
    return super.process(classLoader, className, classFileBuffer);
  }

  @Override
  public boolean instrument(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    if (clazz.isInterface()) {
      return false; // interfaces have no implementations to patch
    }

    // A true result from the helper skips the class, so repeated transformations do not wrap the
    // same methods twice.
    if (PatchOnceHelper.getAndSetAlreadyPatched(pool, clazz)) {
      return false;  // skip when already patched
    }

    // A null result, meaning the matching plugin is disabled, leaves the class untouched.
    QueryType queryType = resolveQueryType(clazz.getPackageName());
    if (queryType == null) return false;

    instrumentStatements(pool, clazz, queryType);

    // Only the interfaces listed in this class file are checked, not inherited ones.
    if (!implementsInterface(clazz, pool.get("java.sql.Connection"))) {
      clazz.addInterface(pool.get("java.sql.Connection"));
    }
    return true;
  }

  /**
   * Package prefixes are tried in order, and a match whose plugin is disabled returns null rather
   * than falling through to SQL. For example, a class in "org.apache.phoenix.jdbc" gives hbase if
   * JDBC_PHOENIX is enabled and null otherwise. Unmatched or null packages need JDBC_SQL.
   */
  private QueryType resolveQueryType(String pack) {
    if (pack != null && pack.startsWith("org.neo4j")) {
      if (!pluginContext.isEnabled(XRebelPluginType.JDBC_NEO4J)) return null;
      return QueryType.neo4j;
    }

    if (pack != null && pack.startsWith("org.apache.cassandra")) {
      if (!pluginContext.isEnabled(XRebelPluginType.JDBC_CASSANDRA)) return null;
      return QueryType.cassandra;
    }

    if (pack != null && pack.startsWith("org.apache.phoenix.jdbc")) {
      if (!pluginContext.isEnabled(XRebelPluginType.JDBC_PHOENIX)) return null;
      return QueryType.hbase;
    }

    if (!pluginContext.isEnabled(XRebelPluginType.JDBC_SQL)) {
      return null;
    }

    return QueryType.sql;
  }

  private void instrumentStatements(ClassPool cp, CtClass clazz, QueryType type)
      throws CannotCompileException, NotFoundException {

    // Builds a source expression such as "...IOQueryData.QueryType.sql". The canonical name is
    // used because it writes the nested enum with a dot, which the Javassist compiler can read,
    // where getName would use '$'.
    String qtype = type.getClass().getCanonicalName() + "." + type.name();
    // Lets the injected body name Statement without qualification.
    cp.importPackage("java.sql");

    // Every createStatement overload is wrapped. prepareStatement and prepareCall overloads are
    // wrapped only when their first parameter is a String, because the spy constructors take $1 as
    // that argument.
    for (CtMethod m : clazz.getDeclaredMethods()) {
      if (m.getName().equals("createStatement")) {
        instrumentCreateStatement(m, qtype);
      } else if (m.getName().equals("prepareStatement") && hasStringFirstParam(m)) {
        instrumentPrepareStatement(m, qtype);
      } else if (m.getName().equals("prepareCall") && hasStringFirstParam(m)) {
        instrumentPrepareCall(m, qtype);
      }
    }
  }

  private boolean implementsInterface(CtClass clazz, CtClass intf) throws NotFoundException {
    for (String i : clazz.getClassFile2().getInterfaces()) {
      if (intf.getName().equals(i)) {
        return true;
      }
    }
    return false;
  }

  private boolean hasStringFirstParam(CtMethod m) throws NotFoundException {
    CtClass[] params = m.getParameterTypes();
    if (params.length > 0 && params[0].getName().equals("java.lang.String")) {
      return true;
    }
    return false;
  }


  private void redirectMethod(CtMethod m, String statementObject) throws CannotCompileException {
    CtClass clazz = m.getDeclaringClass();

    // first create a copy for the underlying Connection method
    String varId = String.valueOf(counter.incrementAndGet()).replace('-', '_');
    String inner = "__xr__" + varId + "__" + m.getName();
    // The copy keeps the original body under the new name and has to be made before setBody, or
    // the original logic would be lost.
    clazz.addMethod(CtNewMethod.copy(m, inner, clazz, null));

    // A handler is registered only when isStatementSet is false. Otherwise __xr__handler stays
    // null, and that null is what clearStatement receives. The finally block runs clearStatement
    // even when the copied method throws.
    m.setBody("{    " + XRInvocationHandler.class.getName() + " __xr__handler = null;" +
        "   try {" +
        "     if (!" + JdbcSpies.class.getName() + ".isStatementSet()) { " +
        "       __xr__handler = " + JdbcSpies.class.getName() + ".registerStatement(" + statementObject + ");" +
        "     } " +
        "     Statement answer = $0." + inner + "($$); " +
        "     return answer; " +
        "   } finally { " +
        "     " + JdbcSpies.class.getName() + ".clearStatement(__xr__handler); " +
        "   } " +
        "}");
  }

  private void instrumentCreateStatement(CtMethod m, String statementObject)
      throws CannotCompileException {
    redirectMethod(m, "new " + XRStatementSpy.class.getName() + "(" + statementObject + ")");
  }

  private void instrumentPrepareStatement(CtMethod m, String statementObject)
      throws CannotCompileException {
    // $1 is the String first argument, checked by hasStringFirstParam before this is called.
    redirectMethod(m, "new " + XRPreparedStatementSpy.class.getName() + "($1, " + statementObject + ")");
  }

  private void instrumentPrepareCall(CtMethod m, String statementObject)
      throws CannotCompileException {
    redirectMethod(m, "new " + XRCallableStatementSpy.class.getName() + "($1, " + statementObject + ")");
  }

}
