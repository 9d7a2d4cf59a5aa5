/*
 * Runs a Javassist instrumentation step on a class's bytes, guarded against re-entry and failure.
 * process drops null or empty names, records the (loader, name) pair in a per-thread set, skips
 * names matching excludeFilter, then calls transform. transform builds a fresh ClassPool whose
 * lookup order is the incoming bytes, then the loader, then the local class path, and hands the
 * CtClass to the subclass's instrument. A true result from instrument yields new bytes and a false
 * one yields null. Most failures are logged and also give null, and the key is always released in
 * finally.
 */
package com.talnolio.xrebel.cbp;

import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.Platform;
import com.talnolio.xrebel.bundled.javassist.ByteArrayClassPath;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPath;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.PerformanceMonitor;
import com.talnolio.xrebel.sdk.trans.RestrictedClassClassPath;
import com.talnolio.xrebel.sdk.trans.RestrictedLoaderClassPath;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class ConditionalJavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  static final Logger log = LoggerFactory.getLogger("SDK-CBP");
  /**
   * Keys whose processing is under way on the current thread; releaseKey drops the set once it is
   * empty, so an idle thread holds no set.
   */
  private static ThreadLocal<Set<ClassKey>> inProgress = new ThreadLocal<Set<ClassKey>>();
  public static final ClassNameFilter excludeFilter = new ClassNameFilter(Arrays.asList(
      "org.jboss.modules.*",
      "java.security.*",
      "javax.crypto.*",
      "*_jr_*"
  ));

  @Override
  public byte[] process(ClassLoader loader, String internalName, byte[] bytes) {
    // Null or empty names return before a key or monitor is created, so the finally block has
    // nothing to undo.
    if (ConditionalJavassistClassBytecodeProcessor.this.isInvalidName(internalName)) {
      return null;
    }

    ClassKey key = new ClassKey(loader, internalName);
    boolean acquired = false;
    PerformanceMonitor monitor = LoggerFactory.getInstance().createMonitor("ConditionalJavassistClassBytecodeProcessor");
    // Javassist pools are queried by dotted names, for example "com/acme/Foo" becomes
    // "com.acme.Foo".
    String className = internalName.replace('/', '.');
    try {
      // The key is taken before the exclude check so the release in finally stays balanced. A
      // false result means this thread is already inside process for the same loader and name, for
      // example when instrument loads the class being transformed, and that nested call returns
      // null instead of recursing.
      acquired = acquireKey(key);
      if (acquired) {
        if (className != null && excludeFilter.matches(className)) return null;
      } else {
        log.info("Class circularity detected while processing class '{}' by {}", className, Platform.classIdentityString(this.getClass()));
        return null;
      }

      return transform(loader, bytes, internalName, className);
    } catch (Throwable t) {
      // A LinkageError whose class name matches the internal blacklist, and any
      // ClassCircularityError, propagate to the caller. Every other failure is logged, and the
      // method then returns null.
      if (t instanceof LinkageError && ClassNameFilter.ztInternalBlacklist.matches(t.getClass().getName())) {
        throw (Error) t;
      } else if (t instanceof ClassCircularityError) {
        throw (Error) t;
      } else {
        log.infoEcho("Class '" + className + "' could not be processed by " + Platform.classIdentityString(this.getClass()));
        log.errorEcho(null, t);
      }
    } finally {
      // Only a call that added the key may remove it; removing it after a failed acquire would
      // drop the outer call's entry and let recursion through.
      if (acquired) releaseKey(key);
      if (monitor != null) monitor.stop();
    }

    return null;
  }

  /**
   * Tells whether the class name is missing or empty, so the class must be skipped
   */
  private boolean isInvalidName(String klass) {
    if (klass == null) {
      return true;
    }
    if (klass.length() == 0) {
      log.warn("Empty class name detected while processing class '{}' by {}", klass, Platform.classIdentityString(this.getClass()));
      return true;
    }
    return false;
  }

  /**
   * pool.get finds the ByteArrayClassPath entry first, so the CtClass reflects the bytes being
   * loaded rather than anything the loader could supply. The method returns null when instrument
   * declines.
   */
  protected byte[] transform(ClassLoader loader, byte[] bytes, String internalName, String className)
      throws NotFoundException, CannotCompileException, IOException {
    ClassPool pool = createClassPool(loader, className, bytes);
    // Load class from class pool
    CtClass clazz = pool.get(className);
    // Clears any frozen state so instrument can edit the class and toBytecode can run.
    clazz.defrost();
    if (instrument(pool, loader, clazz)) {
      return clazz.toBytecode();
    }
    return null;
  }

  /**
   * No-op when the thread has no set; removing the thread-local once the set empties stops an idle
   * thread from holding on to it.
   */
  private void releaseKey(ClassKey key) {
    Set<ClassKey> set = inProgress.get();
    if (set == null) {
      return;
    }

    set.remove(key);
    if (set.isEmpty()) {
      inProgress.remove();
    }
  }

  /**
   * Lazily creates a one-slot set per thread. It returns false when the key is already present and
   * leaves the set untouched.
   */
  private boolean acquireKey(ClassKey key) {
    Set<ClassKey> set = inProgress.get();
    if (set == null) {
      set = new HashSet<ClassKey>(1);
      inProgress.set(set);
    }
    if (set.contains(key)) {
      return false;
    }
    set.add(key);
    return true;
  }

  /**
   * Builds a new pool on every call and adds only the composite's entries, so classes resolved for
   * one transformation are not cached for the next.
   */
  protected static ClassPool createClassPool(ClassLoader loader, String className, byte[] classFileBuffer) {
    ClassPool pool = new ClassPool();
    for (ClassPath p : createClassPath(loader, className, classFileBuffer).classPaths) {
      pool.appendClassPath(p);
    }
    return pool;
  }

  /**
   * Lookup order is the in-memory bytes for className (only when className is non-null), then the
   * loader, then the local class path. For example, "int" has no dot and reaches neither filtered
   * path, and "java.lang.String" skips the loader but can still be found locally.
   */
  public static CompositeClassPath createClassPath(ClassLoader loader, String className, byte[] classFileBuffer) {
    ClassPath loaderClassPath = new RestrictedLoaderClassPath(loader);
    // wrapNotJava is outermost, so the java.* check runs before the dotted-name check and both run
    // before the loader is asked.
    loaderClassPath = wrapNotJava(wrapQualified(loaderClassPath)); // this avoid primitive lookups and such
    ClassPath localClassPath = wrapQualified(new RestrictedClassClassPath());
    CompositeClassPath compositeClassPath = className == null ?
        new CompositeClassPath(Arrays.asList(loaderClassPath, localClassPath)) :
        new CompositeClassPath(Arrays.asList(new ByteArrayClassPath(className, classFileBuffer), loaderClassPath, localClassPath));

    return compositeClassPath;
  }

  /**
   * Return true to have the modified class written out, or false to leave the class untouched;
   * thrown exceptions are caught and logged by process.
   */
  public abstract boolean instrument(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException;

  private static interface StringPredicate {
    boolean test(String s);
  }

  /**
   * For example, "void" contains no dot and is rejected, while "a.B" passes.
   */
  private static final StringPredicate qualifiedNameFilter = new StringPredicate() {
    @Override
    public boolean test(String s) {
      // this stops the awful lookups of "void", "byte", etc
      return s.indexOf('.') != -1;
    }
  };

  private static final StringPredicate notJavaFilter = new StringPredicate() {
    @Override
    public boolean test(String s) {
      // avoid useless java.* lookups in the loader
      return !s.startsWith("java.");
    }
  };

  private static ClassPath wrapQualified(ClassPath classPath) {
    return new FilteringClassPath(classPath, qualifiedNameFilter);
  }

  private static ClassPath wrapNotJava(ClassPath classPath) {
    return new FilteringClassPath(classPath, notJavaFilter);
  }

  /**
   * When the filter rejects a name, find returns null and openClassfile throws NotFoundException.
   * An IllegalStateException from the delegate is swallowed only when its top frame belongs to the
   * Catalina webapp loader class, and is rethrown otherwise.
   */
  private static class FilteringClassPath implements ClassPath {

    final ClassPath delegate;
    final StringPredicate filter;

    FilteringClassPath(ClassPath delegate, StringPredicate filter) {
      this.delegate = delegate;
      this.filter = filter;
    }

    public void close() {
      delegate.close();
    }

    public URL find(String qualifiedName) {
      if (!filter.test(qualifiedName)) {
        return null;
      }
      try {
        return delegate.find(qualifiedName);
      } catch (IllegalStateException e) {
        // Catalina class loader does not allow to load new classes in certain states
        handleStopped(e);
      }
      return null;
    }

    /**
     * Swallowed exceptions are logged at trace level and the caller returns null; any other
     * IllegalStateException propagates unchanged.
     */
    private void handleStopped(IllegalStateException e) {
      if (isFromClass(e, JavassistNames.dotJoin("org.apache", "catalina.loader.WebappClassLoaderBase"))) {
        // the webapp has already been stopped, so this exception is only logged at trace level
        log.trace("Trying to load a class after webapp has been stopped: {}", e.toString());
      } else {
        throw e;
      }
    }

    /**
     * Only the topmost stack frame is compared, so an exception thrown deeper inside that class
     * and rethrown elsewhere does not match; a null or empty trace gives false.
     */
    private static boolean isFromClass(Exception e, String declaringClass) {
      StackTraceElement[] stackTrace = e.getStackTrace();
      if (stackTrace != null && stackTrace.length > 0 && declaringClass.equals(stackTrace[0].getClassName())) {
        return true;
      }
      return false;
    }

    /**
     * Rejected names throw rather than return null, matching how a missing class is reported, so
     * CompositeClassPath moves on to its next entry.
     */
    public InputStream openClassfile(String qualifiedName) throws NotFoundException {
      if (!filter.test(qualifiedName)) {
        throw new NotFoundException(qualifiedName);
      }
      try {
        return delegate.openClassfile(qualifiedName);
      } catch (IllegalStateException e) {
        // Catalina class loader does not allow to load new classes in certain states
        handleStopped(e);
      }
      return null;
    }

  }

  /**
   * Identifies a class by its loader and name, with equals on both; a null loader, as for the boot
   * loader, equals only another null loader.
   */
  private static class ClassKey {
    final ClassLoader loader;
    final String className;

    ClassKey(ClassLoader loader, String className) {
      this.loader = loader;
      this.className = className;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // With a null loader and a name whose hash is h, the result is 31 * (31 * 1 + 0) + h = 961 +
      // h.
      result = prime * result + ((loader == null) ? 0 : loader.hashCode());
      result = prime * result + ((className == null) ? 0 : className.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      ClassKey other = (ClassKey) obj;
      if (loader == null) {
        if (other.loader != null) return false;
      } else if (!loader.equals(other.loader)) return false;
      if (className == null) {
        if (other.className != null) return false;
      } else if (!className.equals(other.className)) return false;
      return true;
    }
  }
}
