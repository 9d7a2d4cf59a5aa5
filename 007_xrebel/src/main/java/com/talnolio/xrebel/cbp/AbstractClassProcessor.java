/*
 * Turns a loaded class's bytes into rewritten bytes, or returns null so the class loads unchanged.
 * process rejects null or empty names and records the class loader and class name in a per-thread
 * set. While that pair is in the set, a nested call for the same pair gives up instead of looping.
 * Classes matching excludedClasses are skipped. Otherwise a Javassist ClassPool is built that
 * searches the incoming bytes first, then filtered loader and class lookups, and the subclass's
 * patchClass decides whether the rewritten class is emitted. Only ClassCircularityError and
 * linkage errors whose class matches ztInternalBlacklist propagate; every other throwable is
 * reported and turns into null.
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
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.logging.console.ConsoleLogger;
import com.talnolio.xrebel.sdk.trans.RestrictedClassClassPath;
import com.talnolio.xrebel.sdk.trans.RestrictedLoaderClassPath;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Template class for class processor logic.
 */
public abstract class AbstractClassProcessor implements ClassBytecodeProcessor {

  /**
   * Package-visible so the nested FilteredClassPath can log stale-loader lookups through it.
   */
  static final Logger LOG = LoggerFactory.getLogger("SDK-CBP");

  private static final ConsoleLogger CONSOLE_LOGGER = ConsoleLogger.getInstance();

  /**
   * Used to detect circularity cycles in class processing. These can be seen
   * in case the same class loader is trying to process the same class while
   * the process is run.
   */
  private static ThreadLocal<Set<LoaderClassKey>> processingClasses = new ThreadLocal<Set<LoaderClassKey>>();

  /**
   * Matched against the dotted class name after the circularity check. A match leaves the class
   * unchanged.
   */
  public static final
  ClassNameFilter excludedClasses =
    new ClassNameFilter(Arrays.asList("org.jboss.modules.*", "java.security.*", "javax.crypto.*", "*_jr_*"));

  /**
   * In case the processing would result in a circularity error or we make the
   * reasonable assumption that the class does not need processing then we return
   * null, keeping the original class bytes. Otherwise, processClass is
   * called and its result is returned.
   *
   * @see ClassBytecodeProcessor#process(java.lang.ClassLoader,
   * java.lang.String, byte[])
   */
  @Override
  public byte[] process(final ClassLoader loader, final String internalClassName, final byte[] classfileBuffer) {
    if (isInvalidName(internalClassName)) {
      return null;
    }
    // The loader is part of the key, so the same name defined by two different loaders is never
    // treated as a cycle.
    LoaderClassKey key = new LoaderClassKey(loader, internalClassName);
    // Internal names use slashes, for example "a/b/C" becomes "a.b.C", the form that the filters
    // and the ClassPool expect.
    String fqcn = internalClassName.replace('/', '.');
    // Stays false when a cycle is detected, so the finally block never removes a key that an
    // enclosing call on this thread still owns.
    boolean began = false;
    try {
      // False means an outer process call on this thread is already handling this loader and class
      // pair, for example when patching it triggers loading the same class again.
      began = beginProcessing(key);
      if (!began) {
        // preventing circularity issues from crashing the app
        LOG.info("Class circularity detected while processing class '{}' by {}", fqcn, Platform.classIdentityString(getClass()));
        return null;
      }
      if (fqcn != null && excludedClasses.matches(fqcn)) {
        return null;
      }
      // May return null when patchClass declines, which keeps the original bytes.
      return processClass(loader, classfileBuffer, fqcn);
    } catch (final Throwable t) {
      // Because && binds tighter than ||, this reads as (LinkageError whose class name is
      // blacklisted) or ClassCircularityError. Both are Errors, so the cast holds.
      if (t instanceof LinkageError && ClassNameFilter.ztInternalBlacklist.matches(t.getClass().getName())
      || t instanceof ClassCircularityError) {
        throw (Error) t;
      } else {
        // Every other throwable, including other Errors, is swallowed here so a failing
        // transformation cannot stop the class from loading.
        CONSOLE_LOGGER.showError("Class '" + fqcn + "' could not be processed by " + Platform.classIdentityString(getClass()), t);
        return null;
      }
    } finally {
      // Runs on every path, including the early returns, so a key this call added never stays
      // behind and blocks later loads of that class on this thread.
      if (began) endProcessing(key);
    }
  }

  /**
   * Returns true for class names that cannot be processed.
   */
  private boolean isInvalidName(final String internalClassName) {
    if (internalClassName == null) {
      return true;
    }
    if (internalClassName.length() == 0) {
      LOG.warn("Empty class name detected while processing class '{}' by {}", internalClassName, Platform.classIdentityString(getClass()));
      // What to do with empty-named classes? We don't know the name
      // and cannot rewrite the class. Just ignore, we cannot do
      // anything anyway.
      return true;
    }
    return false;
  }

  /**
   * The pool's first path is a ByteArrayClassPath for fqcn, so pool.get returns the incoming
   * buffer rather than the loader's copy. defrost lets the CtClass be modified and serialized by
   * toBytecode.
   */
  protected byte[] processClass(final ClassLoader loader, final byte[] classfileBuffer, final String fqcn)
      throws NotFoundException, CannotCompileException, IOException {
    final ClassPool pool = createClassPool(loader, fqcn, classfileBuffer);
    CtClass cc = pool.get(fqcn);
    cc.defrost();
    if (patchClass(pool, loader, cc)) {
      return cc.toBytecode();
    } else {
      return null;
    }
  }

  /**
   * Removes the thread-local entirely once no keys are left, so idle threads keep no empty set.
   */
  private void endProcessing(final LoaderClassKey key) {
    final Set<LoaderClassKey> set = processingClasses.get();
    if (set == null) {
      return;
    }
    set.remove(key);
    if (set.isEmpty()) {
      processingClasses.remove();
    }
  }

  /**
   * Returns true only when the key was newly added. The caller must then pair it with
   * endProcessing.
   */
  private boolean beginProcessing(final LoaderClassKey key) {
    Set<LoaderClassKey> set = processingClasses.get();
    if (set == null) {
      set = new HashSet<AbstractClassProcessor.LoaderClassKey>(1);
      processingClasses.set(set);
    }
    if (set.contains(key)) {
      return false;
    }
    set.add(key);
    return true;
  }

  /**
   * Paths are appended in list order, which is the order the pool searches them.
   */
  protected static ClassPool createClassPool(final ClassLoader loader, final String fqcn, final byte[] classfileBuffer) {
    ClassPool pool = new ClassPool();
    CompositeClassPath cpl = buildClassPathList(loader, fqcn, classfileBuffer);
    for (ClassPath cp : cpl.classPaths) {
      pool.appendClassPath(cp);
    }
    return pool;
  }

  /**
   * When fqcn is null, no byte-array path is added and lookups go straight to the loader path.
   * Otherwise the given bytes win over any copy the loader can find. The loader path rejects names
   * without a package and names starting with "java.". The class path rejects only names without a
   * package.
   */
  public static CompositeClassPath buildClassPathList(final ClassLoader loader, final String fqcn, final byte[] buf) {
    ClassPath rl = withJavaFilter(withPackageFilter(new RestrictedLoaderClassPath(loader)));
    ClassPath rcp = withPackageFilter(new RestrictedClassClassPath());
    if (fqcn == null) {
      return new CompositeClassPath(Arrays.asList(rl, rcp));
    }
    // Order matters
    return new CompositeClassPath(Arrays.asList(new ByteArrayClassPath(fqcn, buf), rl, rcp));
  }
  /**
   * Returning true emits cc's rewritten bytecode. Returning false keeps the original class bytes.
   */
  public abstract boolean patchClass(final ClassPool pool, final ClassLoader loader, final CtClass cc)
    throws CannotCompileException, NotFoundException;

  private interface ClassNameMatcher {
    boolean accepts(String className);
  }

  /**
   * Rejects default-package names: "Foo" is refused, while "a.Foo" passes.
   */
  private static final ClassNameMatcher hasPackageFilter = new ClassNameMatcher() {
    @Override
    public boolean accepts(String className) {
      return className.indexOf('.') != -1;
    }
  };

  /**
   * "java.lang.String" is refused, while "javax.sql.DataSource" passes, because "javax." does not
   * start with "java.".
   */
  private static final ClassNameMatcher notJavaFilter = new ClassNameMatcher() {
    @Override
    public boolean accepts(String className) {
      return !className.startsWith("java.");
    }
  };

  private static ClassPath withPackageFilter(final ClassPath cp) {
    return new FilteredClassPath(cp, hasPackageFilter);
  }

  private static ClassPath withJavaFilter(final ClassPath cp) {
    return new FilteredClassPath(cp, notJavaFilter);
  }

  /**
   * For a rejected name, find returns null and openClassfile throws NotFoundException, as an
   * absent class would. IllegalStateException from the delegate is sent to handleStaleLoader.
   */
  private static class FilteredClassPath implements ClassPath {

    final ClassPath delegate;
    final ClassNameMatcher filter;

    FilteredClassPath(final ClassPath delegate, final ClassNameMatcher filter) {
      this.delegate = delegate;
      this.filter = filter;
    }

    @Override
    public void close() {
      this.delegate.close();
    }

    @Override
    public URL find(final String classname) {
      if (filter.accepts(classname)) {
        try {
          return this.delegate.find(classname);
        } catch (IllegalStateException e) {
          handleStaleLoader(e);
          return null;
        }
      } else {
        return null;
      }
    }

    /**
     * Swallows the exception, logging at trace level, only when its top stack frame belongs to the
     * class named by the dotJoin result. Any other IllegalStateException is rethrown.
     */
    private void handleStaleLoader(final IllegalStateException e) {
        String fqcn = JavassistNames.dotJoin("org.apache", "catalina.loader.WebappClassLoaderBase");
       if (isThrownBy(e, fqcn)) {
          LOG.trace("Trying to load a class after webapp has been stopped: {}", e.toString());
       } else {
         throw e;
       }
    }

    private static boolean isThrownBy(final Exception e, final String fqcn) {
      StackTraceElement[] trace = e.getStackTrace();
      if (trace == null || trace.length <= 0) {
        return false;
      }
      // Only the top frame is checked, so an exception rethrown or wrapped elsewhere does not
      // match.
      return fqcn.equals(trace[0].getClassName());
    }

    @Override
    public InputStream openClassfile(final String classname) throws NotFoundException {
      if (filter.accepts(classname)) {
        try {
          return this.delegate.openClassfile(classname);
        } catch (IllegalStateException e) {
          handleStaleLoader(e);
          // After a swallowed stale-loader exception this returns null instead of throwing
          // NotFoundException.
          return null;
        }
      } else {
        throw new NotFoundException(classname);
      }
    }
  }

  /**
   * A null loader is allowed and hashes as 0. Equality uses the loader's own equals.
   */
  private static class LoaderClassKey {
    final ClassLoader loader;
    final String className;

    LoaderClassKey(final ClassLoader loader, final String internalClassName) {
      this.loader = loader;
      this.className = internalClassName;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Example: a null loader with class name "a" gives 31*(31*1+0)+97 = 1058.
      result = prime * result + ((loader == null) ? 0 : loader.hashCode());
      result = prime * result + ((className == null) ? 0 : className.hashCode());
      return result;
    }

    @Override
    public boolean equals(final Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      // An exact class match is required, so a subclass instance never equals a LoaderClassKey.
      if (getClass() != obj.getClass())
        return false;
      LoaderClassKey other = (LoaderClassKey) obj;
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
