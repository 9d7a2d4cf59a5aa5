/*
 * Rewrites JDBC connection classes so that createStatement, prepareStatement and prepareCall
 * register a statement spy in SpyRegistry around the real call. process filters classes by proxy
 * prefix and then by class hierarchy or exact name before handing the bytes to the superclass.
 * transform skips interfaces and classes already patched in the pool. It then picks an event type
 * from the package name and the enabled plugins, wraps the statement-creating methods, and makes
 * sure the class declares java.sql.Connection.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.SdkBytecodeProcessor;
import com.talnolio.xrebel.modules.PluginEnablement;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sql.analyzer.AbstractStatementSpy;
import com.talnolio.xrebel.sql.analyzer.XRPreparedStatementSpy;
import com.talnolio.xrebel.sql.analyzer.XRStatementSpy;
import com.talnolio.xrebel.sql.helper.SpyRegistry;
import com.talnolio.xrebel.util.ClassHierarchyBuilder;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.util.cbp.PatchOnceHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Instruments classes which implement java.sql.Connection.
 */
public class ConnectionStatementTransformer extends SdkBytecodeProcessor {

  private final PluginEnablement pluginEnablement;
  /**
   * Slash-separated internal class names to match exactly; null in hierarchy mode and with the
   * single-argument constructor.
   */
  private final Set<String>      targetClassNames;
  /**
   * Matches classes in the hierarchy of java.sql.Connection and the given classes. It is null
   * outside hierarchy mode, and also null if java.sql.Connection can't be loaded; in that case
   * both filters are null and process lets every non-proxy class through to the superclass.
   */
  private final ClassHierarchyBuilder hierarchyBuilder;

  /**
   * With needHierarchy the class names seed a hierarchy builder together with java.sql.Connection;
   * otherwise they become an exact-match set. For example, "org.h2.jdbc.JdbcConnection" is stored
   * as "org/h2/jdbc/JdbcConnection", the form compared against className in process.
   */
  public ConnectionStatementTransformer(PluginEnablement pluginEnablement, String[] connectionClasses, boolean needHierarchy) {
    this.pluginEnablement = pluginEnablement;
    if (needHierarchy) {
      targetClassNames = null;
      ClassHierarchyBuilder tmp = null;
      try {
        tmp = JdbcClassFilter.buildHierarchy(new Class<?>[]{loadSystemClass("java.sql.Connection")}, connectionClasses);
      }
      catch (ClassNotFoundException e) {
        // fall thru
      }
      hierarchyBuilder = tmp;
    }
    else {
      targetClassNames = new HashSet<String>();
      for (String classStr : connectionClasses) {
        targetClassNames.add(classStr.replace('.', '/'));
      }
      hierarchyBuilder = null;
    }
  }

  /**
   * Leaves both filters null, so process only excludes proxy-prefixed classes and passes
   * everything else to the superclass.
   */
  public ConnectionStatementTransformer(PluginEnablement pluginEnablement) {
    this.pluginEnablement = pluginEnablement;
    targetClassNames = null;
    hierarchyBuilder = null;
  }


  @Override
  public byte[] process(ClassLoader loader, String className, byte[] classfileBuffer) {
    // Classes matching a JdbcClassFilter prefix are rejected before the class bytes are looked at.
    if (JdbcClassFilter.isProxyClass(className)) {
      return null;
    }

    if (hierarchyBuilder != null) {
      // checkAndUpdateAndReport is given the raw class bytes; a false left value skips the class
      // without calling super.process.
      if (!hierarchyBuilder.checkAndUpdateAndReport(classfileBuffer).left) {
        return null;
      }
    } else { // hierarchyBuilder and targetClassNames are mutually exclusive
      if (targetClassNames != null && !targetClassNames.contains(className)) {
        return null;
      }
    }

    return super.process(loader, className, classfileBuffer);
  }

  @Override
  public boolean transform(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    if (ctClass.isInterface()) {
      return false;
    }

    // Guards against patching the same class twice in this pool, since a second pass would copy
    // and wrap the already wrapped methods again.
    if (PatchOnceHelper.getAndSetAlreadyPatched(pool, ctClass)) {
      return false;
    }

    // A null result means the plugin for this package family is disabled.
    IOEvent.EventType eventType = isInvalidName(ctClass.getPackageName());
    if (eventType == null) {
      // disabled, skip instrumentation
      return false;
    }

    instrumentStatements(ctClass, eventType);

    // hasInterface only reads the interfaces the class declares directly, so a class that inherits
    // Connection from a superclass gets it added explicitly.
    if (!hasInterface(ctClass, pool.get("java.sql.Connection"))) {
      ctClass.addInterface(pool.get("java.sql.Connection"));
    }

    return true;
  }

  /**
   * Checks prefixes in order: neo4j, cassandra, phoenix, then any other package as plain SQL. A
   * matching prefix whose plugin is disabled returns null rather than falling back to sql, and a
   * null package name reaches the final branch.
   */
  private IOEvent.EventType isInvalidName(String packagename) {
    if (packagename != null && packagename.startsWith("org.neo4j")) {
      if (pluginEnablement.isEnabled(XRebelPluginType.JDBC_NEO4J)) {
        return IOEvent.EventType.neo4j;
      }
    }
    else if (packagename != null && packagename.startsWith("org.apache.cassandra")) {
      if (pluginEnablement.isEnabled(XRebelPluginType.JDBC_CASSANDRA)) {
        return IOEvent.EventType.cassandra;
      }
    }
    else if (packagename != null && packagename.startsWith("org.apache.phoenix.jdbc")) {
      if (pluginEnablement.isEnabled(XRebelPluginType.JDBC_PHOENIX)) {
        return IOEvent.EventType.hbase;
      }
    }
    else {
      if (pluginEnablement.isEnabled(XRebelPluginType.JDBC_SQL)) {
        return IOEvent.EventType.sql;
      }
    }

    return null;
  }

  private void instrumentStatements(CtClass clazz, IOEvent.EventType eventType) throws CannotCompileException, NotFoundException {
    // Builds a Java source reference to the enum constant for the generated code; for sql this is
    // the canonical name of IOEvent.EventType followed by ".sql".
    String eventTypeFQN = eventType.getClass().getCanonicalName() + "." + eventType.name();
    CtMethod[] methods = clazz.getDeclaredMethods();
    for (CtMethod method : methods) {
      // skip bridge methods
      if ((method.getModifiers() & 0x40) != 0) {
        continue;
      }

      String name = method.getName();
      if (name.equals("createStatement")) {
        wrapCreateStatement(method, eventTypeFQN);
      }
      else if (name.equals("prepareStatement") || name.equals("prepareCall")) {
        // Only overloads whose first parameter is a String are wrapped, because the
        // prepared-statement spy is constructed with $1 as the SQL text.
        if (hasStringParameter(method)) {
          wrapPrepareStatement(method, eventTypeFQN);
        }
      }
    }
  }

  private boolean hasInterface(CtClass clazz, CtClass iface) throws NotFoundException {
    // Compares against the class file's own interface list, so interfaces inherited from
    // superclasses don't count.
    String[] interfaces = clazz.getClassFile2().getInterfaces();
    for (String checkIface : interfaces) {
      if (iface.getName().equals(checkIface)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Looks only at the first parameter; a method with no parameters returns false.
   */
  private boolean hasStringParameter(CtMethod method) throws NotFoundException {
    CtClass[] types = method.getParameterTypes();
    if (types.length > 0 && types[0].getName().equals("java.lang.String")) {
      return true;
    }

    return false;
  }

  /**
   * The eventType argument here is a full spy constructor expression. The new body registers that
   * spy only when SpyRegistry has no statement set, forwards all arguments to the copy, and clears
   * in finally. Nested calls keep __xr__handler null and therefore pass null to clearStatement.
   */
  private void wrapStatement(CtMethod method, String eventType) throws CannotCompileException {
    // The generated body forwards to the method returned by copyMethod, so the copy must exist
    // before setBody replaces this method's body.
    final CtMethod delegateMethod = JavassistNames.copyMethod(method); // do this first
    method.setBody(
        "{  " +
            AbstractStatementSpy.class.getName() + " __xr__handler = null;" +
            " try { " +
            "    if (!" + SpyRegistry.class.getName() + ".isStatementSet()) {" +
            "        __xr__handler = " + SpyRegistry.class.getName() + ".registerStatement(" + eventType + ");" +
            "    }" +
            "     return $0." + delegateMethod.getName() + "($$);" +
            "   } finally {" +
            "     " + SpyRegistry.class.getName() + ".clearStatement(__xr__handler);" +
            "   }" +
            "}"
    );
  }

  private void wrapCreateStatement(CtMethod method, String eventType) throws CannotCompileException {
    // The plain statement spy is given only the event type.
    wrapStatement(method, "new " + XRStatementSpy.class.getName() + "(" + eventType + ")");
  }

  private void wrapPrepareStatement(CtMethod method, String eventType) throws CannotCompileException {
    // $1 is the String first parameter checked by hasStringParameter.
    wrapStatement(method, "new " + XRPreparedStatementSpy.class.getName() + "($1, " + eventType + ")");
  }

  private static Class<?> loadSystemClass(String className) throws ClassNotFoundException {
    // Resolves through the system class loader rather than the loader of the class being
    // transformed.
    return ClassLoader.getSystemClassLoader().loadClass(className);
  }
}
