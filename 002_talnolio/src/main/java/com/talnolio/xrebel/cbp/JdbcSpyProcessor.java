/*
 * Adds a per-instance handler field to selected classes and routes each listed method through
 * ProxyMethodPatcher. process first drops JDBC wrapper names, then selects classes either by a
 * hierarchy check on the raw bytes (recursive mode) or by a set of internal names. A null name
 * list in non-recursive mode lets every class through. The inherited process then applies the
 * re-entry guard and calls instrument.
 */
package com.talnolio.xrebel.cbp;

import com.talnolio.xrebel.util.ClassHierarchyBuilder;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.helper.JdbcSpies;
import com.talnolio.xrebel.helper.XRInvocationHandler;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JdbcSpyProcessor extends ConditionalJavassistClassBytecodeProcessor {

  public enum SpyKind { Statement, ResultSet }
  private static final Logger jdbcLog = LoggerFactory.getLogger("JDBC");

  private final Set<String> classNames;
  private final ClassHierarchyBuilder filter;
  private final Set<String> methodNames;
  private final Class<?> targetType;
  private final Class<?> handlerType;
  private final String spyGetter;
  private final String handlerField;

  /**
   * targetTypes[0] is used only in the boot-loader warning. Names are turned into internal form,
   * so "java.sql.Foo" becomes "java/sql/Foo", to match what process receives. methodNames must be
   * non-null. SpyKind.Statement gives the getter "getStatementSpy" and a field named from the
   * prefixed kind name.
   */
  public JdbcSpyProcessor(Class<?>[] targetTypes, String[] classNames, String[] methodNames, Class<?> handlerType, boolean recursive, SpyKind spyKind) {
    this.targetType = targetTypes[0];
    this.handlerType = handlerType;
    if (recursive) {
      this.classNames = null;
      this.filter = JdbcWrapperNames.createNameList(targetTypes, classNames);
    } else {
      this.classNames = classNames == null ? null : new HashSet<String>();
      if (classNames != null) {
        for (String className : classNames) {
          this.classNames.add(className.replace('.', '/'));
        }
      }
      this.filter = null;
    }
    this.methodNames = new HashSet<String>();
    for (String methodName : methodNames) {
      this.methodNames.add(methodName);
    }
    spyGetter = "get" + spyKind + "Spy";
    handlerField = JavassistNames.withXRebelPrefix(spyKind.name());
  }

  public byte[] process(ClassLoader classLoader, String className, byte[] classFileBuffer) {
    if (JdbcWrapperNames.isJdbcWrapper(className)) {
      return null;
    }

    if (filter != null) {
      // A false left value in the check result skips the class before the re-entry guard is taken.
      if (!filter.checkAndUpdateAndReport(classFileBuffer).left) {
        return null;
      }
    } else if (classNames != null && !classNames.contains(className)) {
      return null;
    }

    return super.process(classLoader, className, classFileBuffer);
  }

  @Override
  public boolean instrument(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException {
    if (clazz.isInterface()) {
      return false; // interfaces have no implementations to patch
    }
    // A null loader means the boot loader, and such classes are skipped with a warning naming the
    // target type.
    if (loader == null) {
      jdbcLog.warn("Cannot patch {} class '{}' in boot class loader.", targetType.getSimpleName(), clazz.getName());
      return false;
    }

    // Add the handler field initialised with the spy
    CtField field = CtField.make("private final " + XRInvocationHandler.class.getName() + " " + handlerField + " = " + JdbcSpies.class.getName() + "." + spyGetter + "();", clazz);
    clazz.addField(field);

    // Capacity is zero when trace is off. The skipped list is filled only under trace, while the
    // patched list is always filled.
    List<String> patchedMethods = new ArrayList<String>(jdbcLog.isTraceEnabled() ? 16 : 0);
    List<String> skippedMethods = new ArrayList<String>(jdbcLog.isTraceEnabled() ? 16 : 0);
    for (CtMethod method : clazz.getDeclaredMethods()) {
      String methodName = method.getName();

      try {
        // shouldPatch runs first, so patchMethod is called only for listed names; a false result
        // from patchMethod counts the method as skipped.
        if (shouldPatch(methodName) && com.talnolio.xrebel.ProxyMethodPatcher.patchMethod(pool, loader, clazz, method, handlerType.getName(), handlerField)) {
          patchedMethods.add(methodName);
        } else {
          if (jdbcLog.isTraceEnabled()) {
            skippedMethods.add(methodName);
          }
          continue;
        }
      } catch (NotFoundException e) {
        // A lookup failure affects only this method, and the loop goes on to the rest.
        jdbcLog.warn("Failed to patch method", e);
        continue;
      }
    }

    jdbcLog.trace("For class '{}' skipped methods {}", clazz.getName(), skippedMethods);
    jdbcLog.trace("For class '{}' patched methods {}", clazz.getName(), patchedMethods);
    // Returns true even when no method was patched, because the added field already changed the
    // class.
    return true;
  }

  protected boolean shouldPatch(String methodName) {
    return methodNames.contains(methodName);
  }

}
