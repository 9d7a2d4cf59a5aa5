/*
 * Rewrites java.sql.Connection implementations so that their statement-creating methods register a
 * spy handler with StatementRegistry around the original call. process first skips JDBC wrapper
 * classes, then applies either the class-hierarchy matcher on the raw bytes or an allowed-name
 * set, and only then runs the base pipeline. patchClass chooses a query type from the class's
 * package and the enabled plugin types. It copies each matching method under a unique name and
 * replaces the body with a delegating wrapper. Finally it declares Connection directly when the
 * class does not list it itself.
 */
package com.talnolio.xrebel.cbp;

import com.talnolio.xrebel.util.ClassHierarchyBuilder;
import com.talnolio.xrebel.util.cbp.PatchOnceHelper;
import com.talnolio.xrebel.PluginFilter;
import com.talnolio.xrebel.analyzer.XRCallableStatementSpy;
import com.talnolio.xrebel.analyzer.XRPreparedStatementSpy;
import com.talnolio.xrebel.analyzer.XRStatementSpy;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.helper.StatementRegistry;
import com.talnolio.xrebel.helper.XRInvocationHandler;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Used to process implementations of the java.sql.Connection interface.
 *
 */
public class ConnectionProcessor extends AbstractClassProcessor {

  /**
   * Consulted for every patched class to check whether the plugin type for its package is enabled.
   */
  private final PluginFilter pluginChecker;

  /**
   * Shared by every class this instance rewrites, which keeps the renamed copies unique. The third
   * rewrite overall of createStatement becomes "__xr__3__createStatement".
   */
  private final AtomicInteger counter = new AtomicInteger();

  /**
   * Stored in internal slash form because process compares it with the slash-separated name, so
   * "a.b.Conn" is stored as "a/b/Conn". Null means no name filter.
   */
  private final Set<String> allowedClassNames;

  private final ClassHierarchyBuilder matcher;

  /**
   * useMatcher picks the filter mode, and only one of allowedClassNames and matcher is set. In
   * name mode the array is iterated, so it must not be null.
   */
  public ConnectionProcessor(final PluginFilter pluginChecker, final String[] allowedClassNames, final boolean useMatcher) {
    this.pluginChecker = pluginChecker;
    if (useMatcher) {
      this.allowedClassNames = null;
      this.matcher = JdbcWrapperFilter.combineNames(new Class<?>[] {Connection.class}, allowedClassNames);
    } else {
      this.allowedClassNames = new HashSet<String>();
      for (String name : allowedClassNames) {
        this.allowedClassNames.add(name.replace('.', '/'));
      }
      this.matcher = null;
    }
  }

  /**
   * Both filters stay null, so only the JDBC wrapper exclusion applies before patching.
   */
  public ConnectionProcessor(final PluginFilter pluginChecker) {
    this.pluginChecker = pluginChecker;
    this.allowedClassNames = null;
    this.matcher = null;
  }

  @Override
  public byte[] process(ClassLoader loader, String fqcn, byte[] buf) {
    if (JdbcWrapperFilter.isJdbcWrapper(fqcn)) {
      return null;
    }
    if (matcher != null) {
      // When the left element of the matcher's result is false, the class keeps its original
      // bytes.
      if (!(Boolean) matcher.checkAndUpdateAndReport(buf).left) {
        return null;
      }
    } else if (allowedClassNames != null) {
      if (!allowedClassNames.contains(fqcn)) {
        return null;
      }
    }
    return super.process(loader, fqcn, buf);
  }

  @Override
  public boolean patchClass(final ClassPool pool, final ClassLoader loader, final CtClass cc) throws CannotCompileException, NotFoundException {
    if (cc.isInterface()) {
      return false;
    }
    // If the helper reports true, the class is left unchanged.
    if (PatchOnceHelper.getAndSetAlreadyPatched(pool, cc)) {
      return false;
    }
    IOQueryData.QueryType queryType = queryTypeFor(cc.getPackageName());
    // Null means the plugin type for this package is disabled, so nothing is changed.
    if (queryType == null) {
      return false;
    }
    instrument(pool, cc, queryType);
    // Only interfaces listed directly on cc are checked. A class that gets Connection through a
    // superclass therefore also has it added directly.
    if (!implementsInterface(cc, pool.get("java.sql.Connection"))) {
      cc.addInterface(pool.get("java.sql.Connection"));
    }
    return true;
  }

  /**
   * Prefixes are tested in order, and any other package, including null, falls to sql. For
   * example, "org.apache.phoenix.jdbc.x" misses the neo4j and cassandra prefixes and becomes hbase
   * when JDBC_PHOENIX is accepted.
   */
  private IOQueryData.QueryType queryTypeFor(String packageName) {
    IOQueryData.QueryType queryType;
    if (packageName != null && packageName.startsWith("org.neo4j")) {
      if (pluginChecker.accepts(XRebelPluginType.JDBC_NEO4J)) {
        queryType = IOQueryData.QueryType.neo4j;
      } else {
        return null; // Not interesting.
      }
    } else if (packageName != null && packageName.startsWith("org.apache.cassandra")) {
      if (pluginChecker.accepts(XRebelPluginType.JDBC_CASSANDRA)) {
        queryType = IOQueryData.QueryType.cassandra;
      } else {
        return null;
      }
    } else if (packageName != null && packageName.startsWith("org.apache.phoenix.jdbc")) {
      if (pluginChecker.accepts(XRebelPluginType.JDBC_PHOENIX)) {
        queryType = IOQueryData.QueryType.hbase;
      } else {
        return null;
      }
    } else {
      if (pluginChecker.accepts(XRebelPluginType.JDBC_SQL)) {
        queryType = IOQueryData.QueryType.sql;
      } else {
        return null;
      }
    }
    return queryType;
  }

  private void instrument(final ClassPool pool, final CtClass cc, final IOQueryData.QueryType queryType) throws CannotCompileException, NotFoundException {
    // Builds a Java source expression naming the enum constant, the canonical enum class name plus
    // ".sql" for example, which is embedded in the generated spy constructor calls.
    String queryTypeStr = queryType.getClass().getCanonicalName() + "." + queryType.name();
    // Lets the generated body refer to Statement without qualifying it.
    pool.importPackage("java.sql");
    // Only methods declared on cc are rewritten, and every overload with a matching name and
    // parameter check is wrapped. prepareStatement and prepareCall need a String first parameter
    // because the spy constructors receive $1.
    for (CtMethod method : cc.getDeclaredMethods()) {
      if (method.getName().equals("createStatement")) {
        instrumentCreateStatement(method, queryTypeStr);
      } else if (method.getName().equals("prepareStatement") && hasStringFirstParam(method)) {
        instrumentPrepareStatement(method, queryTypeStr);
      } else if (method.getName().equals("prepareCall") && hasStringFirstParam(method)) {
        instrumentPrepareCall(method, queryTypeStr);
      }
    }
  }

  private boolean implementsInterface(CtClass cc, CtClass i) throws NotFoundException {
    for (String name : cc.getClassFile2().getInterfaces()) {
      if (i.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  private boolean hasStringFirstParam(CtMethod method) throws NotFoundException {
    CtClass[] params = method.getParameterTypes();
    return params.length > 0 && (params[0].getName().equals("java.lang.String"));
  }

  private void rewriteMethod(final CtMethod method, final String wrapNewObjExpr) throws CannotCompileException {
    CtClass clazz = method.getDeclaringClass();
    // A negative value would contain '-', which cannot appear in a method name, so it becomes '_'.
    // For example, -5 becomes "_5".
    String counterStr = String.valueOf(counter.incrementAndGet()).replace('-', '_');
    String newName = "__xr__" + counterStr + "__" + method.getName();
    // The original body must be copied under the new name before setBody replaces it, because the
    // wrapper calls that copy through $0 with $$.
    clazz.addMethod(CtNewMethod.copy(method, newName, clazz, null));
    //@formatter:off
    method.setBody(""
        + "{"
        + "    " + XRInvocationHandler.class.getName() + " __xr__handler = null;"
        + "   try {"
        + "     if (!" + StatementRegistry.class.getName() + ".isStatementSet()) { "
        + "       __xr__handler = " + StatementRegistry.class.getName() + ".registerStatement(" + wrapNewObjExpr + ");"
        + "     } "
        + "     Statement answer = $0." + newName + "($$); "
        + "     return answer; "
        + "   } finally { "
        + "     " + StatementRegistry.class.getName() + ".clearStatement(__xr__handler); "
        + "   } "
        + "}"
        + "");
    //@formatter:on
  }

  /**
   * The spy for createStatement takes only the query type, because no SQL text exists yet.
   */
  private void instrumentCreateStatement(final CtMethod method, final String queryType) throws CannotCompileException {
    //@formatter:off
    rewriteMethod(
        method, 
        "new " + XRStatementSpy.class.getName() + "(" + queryType + ")");
    //@formatter:on
  }

  /**
   * $1 is the SQL string passed to prepareStatement, which hasStringFirstParam guarantees.
   */
  private void instrumentPrepareStatement(final CtMethod method, final String queryType) throws CannotCompileException {
    //@formatter:off
    rewriteMethod(
        method, 
        "new " + XRPreparedStatementSpy.class.getName() + "($1, " + queryType + ")");
    //@formatter:on
  }

  /**
   * $1 is the call's SQL string, as for prepareStatement.
   */
  private void instrumentPrepareCall(final CtMethod method, final String queryType) throws CannotCompileException {
    //@formatter:off
    rewriteMethod(
        method, 
        "new " + XRCallableStatementSpy.class.getName() + "($1, " + queryType + ")");
    //@formatter:on
  }

}
