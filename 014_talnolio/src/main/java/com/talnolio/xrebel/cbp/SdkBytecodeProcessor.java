/*
 * Base for class transformers that guard against re-entry. process skips invalid, excluded or
 * already-in-progress classes. processClass then builds a ClassPool from createClassPathChain,
 * lets the subclass's transform edit the CtClass, and returns new bytes only when transform
 * reports a change. A per-thread set of ProcessingKey entries stops the same loader and class name
 * from being transformed twice at once on one thread. beginProcessing adds entries to that set,
 * and endProcessing releases them in a finally block. This file's FilteredClassPath also tolerates
 * an IllegalStateException raised from the top frame of one named webapp loader class.
 */
package com.talnolio.xrebel.cbp;

import com.talnolio.xrebel.AgentAccess;
import com.talnolio.xrebel.bundled.javassist.ByteArrayClassPath;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPath;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.sdk.trans.AgentResourceLoaderClassPath;
import com.talnolio.xrebel.sdk.trans.ModuleResourceLoader;
import com.talnolio.xrebel.sdk.trans.RestrictedClassClassPath;
import com.talnolio.xrebel.sdk.trans.RestrictedLoaderClassPath;
import com.talnolio.xrebel.Platform;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class SdkBytecodeProcessor implements BytecodeProcessor {

  static final Logger log = LoggerFactory.getLogger("SDK-CBP");

  private static final ConsoleLogger consoleLog = ConsoleLoggerImpl.getInstance();

  /**
   * Holds the (loader, internal name) pairs this thread is transforming right now; the set exists
   * only while it is non-empty.
   */
  private static ThreadLocal<Set<ProcessingKey>> processingKeys = new ThreadLocal<Set<ProcessingKey>>();

  /**
   * Names this filter matches are returned untouched (null) before any pool is built.
   */
  public static final ClassNameFilter excludedClasses = new ClassNameFilter(Arrays.asList(
    "org.jboss.modules.*",
    "java.security.*",
    "javax.crypto.*",
    "*_jr_*"
  ));

  @Override
  public byte[] process(ClassLoader loader, String className, byte[] classfileBuffer) {
    // Null or empty names are rejected before a key is made, so they never enter the set.
    if (isInvalidName(className)) return null;

    ProcessingKey processingKey = new ProcessingKey(loader, className);

    String javaClassName = className.replace('/', '.');
    // Records whether this call added the key, so a nested call that found the key present does
    // not remove the outer call's entry.
    boolean began = false;
    try {
      // False means this thread is already transforming the same class for the same loader, for
      // example when the outer transform's lookups load it again; the inner call then leaves the
      // bytes alone.
      began = beginProcessing(processingKey);
      if (!began) {
        log.info("Class circularity detected while processing class '{}' by {}", javaClassName, Platform.classIdentityString(getClass()));
        return null;
      }
      if (javaClassName != null && excludedClasses.matches(javaClassName)) return null;

      return processClass(loader, classfileBuffer, javaClassName);
    } catch (Throwable e) {
      // Only ClassCircularityError and LinkageErrors matched by the blacklist escape to abort the
      // load; anything else is shown on the console, and the method falls through to return null.
      if ((e instanceof LinkageError && ClassNameFilter.ztInternalBlacklist.matches(e.getClass().getName())) || e instanceof ClassCircularityError) {
        throw (Error)e; // this one should abort the class load
      }
      consoleLog.showError("Class '" + javaClassName + "' could not be processed by " + Platform.classIdentityString(getClass()), e);
    } finally {
      // Always runs, including on the early returns, so a key this call added is released and the
      // set does not grow.
      if (began) endProcessing(processingKey);
    }
    return null;
  }

  private boolean isInvalidName(String className) {
    if (className == null) {
      return true;
    } else if (className.length() == 0) {
      log.warn("Empty class name detected while processing class '{}' by {}", className, Platform.classIdentityString(getClass()));
      return true;
    }
    return false;
  }

  /**
   * Returns null when transform reports no change, so the original bytes are kept without being
   * written out again.
   */
  protected byte[] processClass(ClassLoader loader, byte[] classfileBuffer, String javaClassName) throws NotFoundException, CannotCompileException, IOException {
    ClassPool pool = createClassPool(loader, javaClassName, classfileBuffer);
    CtClass classToEnhance = pool.get(javaClassName);
    classToEnhance.defrost();
    if (transform(pool, loader, classToEnhance)) {
      return classToEnhance.toBytecode();
    } else {
      return null;
    }
  }

  private void endProcessing(ProcessingKey processingKey) {
    Set<ProcessingKey> keys = processingKeys.get();
    if (keys == null) return;
    keys.remove(processingKey);
    // Dropping the empty set clears the ThreadLocal, so a thread keeps no set between outer calls.
    if (keys.isEmpty()) processingKeys.remove();
  }

  private boolean beginProcessing(ProcessingKey processingKey) {
    Set<ProcessingKey> keys = processingKeys.get();
    if (keys == null) {
      // The set is created lazily by the outermost call on this thread.
      keys = new HashSet<ProcessingKey>(1);
      processingKeys.set(keys);
    }
    if (keys.contains(processingKey)) {
      return false;
    } else {
      keys.add(processingKey);
      return true;
    }
  }

  /**
   * Unpacks the composite so each member becomes its own pool entry, keeping the same search
   * order.
   */
  protected static ClassPool createClassPool(ClassLoader loader, String className, byte[] classBytes) {
    ClassPool pool = new ClassPool();
    CompositeClassPath classPath = createClassPathChain(loader, className, classBytes);
    for (ClassPath cp : classPath.classPaths) pool.appendClassPath(cp);
    return pool;
  }

  /**
   * The order is: incoming bytes, receiving loader, class path, agent resources, module loader.
   * loaderCP and agentCP skip java.* and default-package names, classCP skips only default-package
   * names, and modulesCP answers only java.* names.
   */
  public static CompositeClassPath createClassPathChain(ClassLoader loader, String className, byte[] classBytes) {
    ClassPath loaderCP = ignoreJava(ignoreDefaultPackage(new RestrictedLoaderClassPath(loader)));
    ClassPath classCP = ignoreDefaultPackage(new RestrictedClassClassPath());
    // load resources from the agent
    ClassPath agentCP = ignoreJava(ignoreDefaultPackage(new AgentResourceLoaderClassPath(AgentAccess.getResourceLoader())));
    // load java.* resources from XRebel module system
    FilteredClassPath modulesCP = new FilteredClassPath(new ModuleResourceLoader(), new ClassFilter() {

      @Override
      public boolean matches(String qualifiedClassName) {
        return qualifiedClassName.startsWith("java.");
      }

    });
    // Without a class name there are no incoming bytes to serve, so the byte-array entry is left
    // out and lookup starts at the loader.
    if (className == null) {
      return new CompositeClassPath(Arrays.asList(loaderCP, classCP, agentCP, modulesCP));
    } else {
      return new CompositeClassPath(Arrays.asList(new ByteArrayClassPath(className, classBytes), loaderCP, classCP, agentCP, modulesCP));
    }
  }

  /**
   * Subclass hook: edit classToEnhance in place and return true if it changed, or false to leave
   * the class as loaded.
   */
  public abstract boolean transform(ClassPool pool, ClassLoader loader, CtClass classToEnhance) throws CannotCompileException, NotFoundException;

  private interface ClassFilter {
    public boolean matches(String qualifiedClassName);
  }

  private static final ClassFilter ignoreDefaultFilter = new ClassFilter() {
    @Override
    public boolean matches(String qualifiedClassName) {
      return qualifiedClassName.indexOf('.') != -1;
    }
  };

  private static final ClassFilter ignoreJavaFilter = new ClassFilter() {
    @Override
    public boolean matches(String qualifiedClassName) {
      return !qualifiedClassName.startsWith("java.");
    }
  };

  private static ClassPath ignoreDefaultPackage(ClassPath classPath) {
    return new FilteredClassPath(classPath, ignoreDefaultFilter);
  }

  private static ClassPath ignoreJava(ClassPath classPath) {
    return new FilteredClassPath(classPath, ignoreJavaFilter);
  }

  /**
   * Filters names like its counterpart in JavassistClassBytecodeProcessor. An
   * IllegalStateException from the delegate goes to handleStoppedLoader, which either treats it as
   * a miss or rethrows it.
   */
  private static class FilteredClassPath implements ClassPath {

    final ClassPath delegate;
    final ClassFilter filter;

    FilteredClassPath(ClassPath delegate, ClassFilter filter) {
      this.delegate = delegate;
      this.filter = filter;
    }

    @Override
    public URL find(String qualifiedClassName) {
      if (!filter.matches(qualifiedClassName)) return null;
      try {
        return delegate.find(qualifiedClassName);
      } catch (IllegalStateException ex) {
        handleStoppedLoader(ex);
        return null;
      }
    }

    private void handleStoppedLoader(IllegalStateException ex) {
      // Only when the exception's top stack frame is in the named webapp loader class is it logged
      // at trace and treated as a miss; any other IllegalStateException propagates.
      if (isThrownBy(ex, JavassistNames.dotJoin("org.apache", "catalina.loader.WebappClassLoaderBase"))) {
        log.trace("Trying to load a class after webapp has been stopped: {}", ex.toString());
      } else {
        throw ex;
      }
    }

    private static boolean isThrownBy(Exception ex, String offendingClass) {
      StackTraceElement[] stackTrace = ex.getStackTrace();
      // Checks just the top frame; an exception with a null or empty trace never matches.
      if (stackTrace != null && stackTrace.length > 0 && offendingClass.equals(stackTrace[0].getClassName())) {
        return true;
      } else {
        return false;
      }
    }

    @Override
    public InputStream openClassfile(String classname) throws NotFoundException {
      if (!filter.matches(classname)) throw new NotFoundException(classname);
      try {
        return delegate.openClassfile(classname);
      } catch (IllegalStateException ex) {
        handleStoppedLoader(ex);
        // A null stream here reads as 'not found' to CompositeClassPath, which then asks the next
        // path.
        return null;
      }
    }

  }

  /**
   * Key for the re-entry set: two keys are equal when both the loader and the internal class name
   * are equal, with null equal only to null, so a null loader can be tracked too.
   */
  private static class ProcessingKey {
    final ClassLoader loader;
    final String className;

    ProcessingKey(ClassLoader loader, String className) {
      this.loader = loader;
      this.className = className;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // With a null loader and a null name, the result is 31*(31*1+0)+0 = 961; null fields hash as
      // 0 here, matching how equals pairs null only with null.
      result = prime * result + ((loader == null) ? 0 : loader.hashCode());
      result = prime * result + ((className == null) ? 0 : className.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      ProcessingKey other = (ProcessingKey) obj;
      if (loader == null) {
        if (other.loader != null)
          return false;
      } else if (!loader.equals(other.loader))
        return false;
      if (className == null) {
        if (other.className != null)
          return false;
      } else if (!className.equals(other.className))
        return false;
      return true;
    }
  }

}
