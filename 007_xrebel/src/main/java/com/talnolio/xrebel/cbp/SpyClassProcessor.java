/*
 * Rewrites implementations of a JDBC interface such as Statement or ResultSet so that chosen
 * methods report to a spy. process uses the same wrapper exclusion and the same matcher or
 * allowed-name filtering as ConnectionProcessor. patchClass adds a final handler field that is
 * initialized from a StatementRegistry getter. It then passes each declared method whose name is
 * tracked to JdbcMethodInstrumenter, along with the spy class and that field's name.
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
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.helper.StatementRegistry;
import com.talnolio.xrebel.helper.XRInvocationHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Used to process implementations of the java.sql.Statement or java.sql.ResultSet interface.
 *
 */
public class SpyClassProcessor extends AbstractClassProcessor {


  /**
   * The constant's name is used to build both the registry getter name and the injected field
   * name.
   */
  public static enum SpyType {
    Statement,
    ResultSet
  }

  private static final Logger JDBC_LOG = LoggerFactory.getLogger("JDBC");

  private final Set<String> allowedClassNames;

  private final ClassHierarchyBuilder matcher;

  private final Set<String> trackedMethodNames;

  private final String spyGetterName;

  private final Class<?> interfaceType;

  private final Class<?> spyClass;

  private final String spyFieldName;


  /**
   * interfaceTypes[0] is used only in log messages, while the full array goes to the matcher. A
   * null allowedClassNames in name mode disables name filtering.
   */
  public SpyClassProcessor(Class<?>[] interfaceTypes, String[] allowedClassNames, String[] trackedMethodNames,
                           Class<?> spyType, boolean useMatcher, SpyType getterName) {
    this.interfaceType = interfaceTypes[0];
    this.spyClass = spyType;
    if (useMatcher) {
      this.allowedClassNames = null;
      this.matcher = JdbcWrapperFilter.combineNames(interfaceTypes, allowedClassNames);
    } else {
      if (allowedClassNames != null) {
        this.allowedClassNames = new HashSet<String>();
        for (String name : allowedClassNames) {
          this.allowedClassNames.add(name.replace('.', '/'));
        }
      } else {
        this.allowedClassNames = null;
      }
      this.matcher = null;
    }
    this.trackedMethodNames = new HashSet<String>();
    for (String trackedName : trackedMethodNames) {
      this.trackedMethodNames.add(trackedName);
    }
    // SpyType.ResultSet gives "getResultSetSpy". That name is compiled into the field initializer,
    // so StatementRegistry needs a static method with that name.
    this.spyGetterName = "get" + getterName + "Spy";
    this.spyFieldName = JavassistNames.withXRebelPrefix(getterName.name());
  }

  @Override
  public byte[] process(ClassLoader loader, String fqcn, byte[] buf) {
    if (JdbcWrapperFilter.isJdbcWrapper(fqcn)) {
      return null;
    }
    if (matcher != null) {
      if (!matcher.checkAndUpdateAndReport(buf).left) {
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
  public boolean patchClass(final ClassPool pool, final ClassLoader loader, final CtClass cc) throws CannotCompileException {
    if (cc.isInterface()) {
      return false;
    }
    // A null loader is the bootstrap loader, and such classes are left unchanged.
    if (loader == null) {
      JDBC_LOG.warn("Cannot patch {} class '{}' in boot class loader.", interfaceType.getSimpleName(), cc.getName());
      return false;
    }
    // A field initializer runs in each constructor, so every instance stores the handler returned
    // by the getter when it is created.
    cc.addField(CtField.make("private final " + XRInvocationHandler.class.getName() + " " + spyFieldName + " = " + StatementRegistry.class.getName() + "."
                                 + spyGetterName + "();", cc));
    List<String> patchedMethodNames = new ArrayList<String>((JDBC_LOG.isTraceEnabled() ? 16 : 0));
    List<String> originalMethodNames = new ArrayList<String>((JDBC_LOG.isTraceEnabled() ? 16 : 0));
    for (CtMethod m : cc.getDeclaredMethods()) {
      String methodName = m.getName();
      // A NotFoundException is logged per method and the loop continues, so one failing method
      // does not stop the others.
      try {
        if (isTrackedMethod(methodName) && JdbcMethodInstrumenter.instrumentMethod(
            pool, loader, cc, m, spyClass.getName(), spyFieldName)) {
          patchedMethodNames.add(methodName);
        } else if (JDBC_LOG.isTraceEnabled()) {
          originalMethodNames.add(methodName);
        }
      } catch (NotFoundException e) {
        JDBC_LOG.warn("Failed to patch method", e);
      }
    }
    JDBC_LOG.trace("For class '{}' skipped methods {}", cc.getName(), originalMethodNames);
    JDBC_LOG.trace("For class '{}' patched methods {}", cc.getName(), patchedMethodNames);
    // Returns true even when no method was instrumented, because the added field alone changes the
    // class.
    return true;
  }

  /**
   * Matches exact names only, so every overload of a tracked name is offered to the instrumenter.
   */
  protected boolean isTrackedMethod(String methodName) {
    return trackedMethodNames.contains(methodName);
  }

}
