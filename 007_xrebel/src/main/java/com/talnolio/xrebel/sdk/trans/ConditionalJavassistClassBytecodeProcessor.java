/*
 * Rewrites class bytecode with Javassist, leaving the actual change to subclasses. Subclasses
 * implement the abstract process(ClassPool, ClassLoader, CtClass) and return true when they
 * modified the class. The public process(loader, className, bytes) rejects null or empty names and
 * guards against re-entry with a per-thread set of loader/name keys. It then skips names matching
 * JAVASSIST_FILTER and calls processImpl. processImpl builds a fresh ClassPool whose lookup order
 * is the incoming bytes, then the loader, then a further path, each wrapped to reject
 * default-package names. A null result means the class was left unchanged, filtered, re-entered or
 * failed; only certain Errors are rethrown.
 */
package com.talnolio.xrebel.sdk.trans;

import com.talnolio.xrebel.bundled.javassist.ByteArrayClassPath;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPath;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.CompositeClassPath;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.PerformanceMonitor;
import com.talnolio.xrebel.Platform;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class ConditionalJavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  /**
   * Shared by every instance and by FilterClassPathWrapper, which logs through it.
   */
  static final Logger log = LoggerFactory.getLogger("SDK-CBP");
  /**
   * The set is created lazily and removed from the thread once empty, so idle threads keep no
   * leftover set.
   */
  private static ThreadLocal<Set<ClassKey>> processing = new ThreadLocal<Set<ClassKey>>();
  /**
   * Classes matching these patterns are never processed
   */
  public static final ClassNameFilter JAVASSIST_FILTER = new ClassNameFilter(Arrays.asList("org.jboss.modules.*", "java.security.*", "javax.crypto.*", "*_jr_*"));

  @Override
  public byte[] process(ClassLoader loader, String className, byte[] clazz) {

    // A null name returns null silently, while an empty name logs a warning first.
    if(isNameNull(className)) return null;

    // The key pairs the loader with the slash-form name, so the same class name under two loaders
    // is tracked separately.
    ClassKey key = new ClassKey(loader, className);
    PerformanceMonitor monitor = LoggerFactory.getInstance().createMonitor("ConditionalJavassistClassBytecodeProcessor");
    // Converts the internal name to the dotted form used by the filter and the ClassPool, e.g.
    // "com/a/B" becomes "com.a.B".
    String dotClassName = className.replace('/', '.');
    boolean started = false;

    try {
      // started stays false when the key was already held by an outer call on this thread, so the
      // finally block never releases that outer call's key.
      started = checkAndStartProcessing(key);
      if (!started) {
        log.info("Class circularity detected while processing class '{}' by {}", dotClassName, Platform.classIdentityString(this.getClass()));
        return null;
      }

      // For example "java.security.Foo" or any name containing "_jr_" returns null before
      // Javassist is used; the key taken above is still released in finally.
      if(dotClassName != null && JAVASSIST_FILTER.matches(dotClassName)) return null;
      return processImpl(loader, clazz, className, dotClassName);

    } catch (Throwable e) {
      // ClassCircularityError, and LinkageErrors whose class name matches ztInternalBlacklist,
      // propagate to the caller; every other Throwable is logged and turned into a null result.
      if (( e instanceof LinkageError && ClassNameFilter.ztInternalBlacklist.matches(e.getClass().getName())) || e instanceof ClassCircularityError) {
        throw (Error)e;
      }

      log.infoEcho("Class '" + dotClassName + "' could not be processed by " + Platform.classIdentityString(getClass()));
      log.errorEcho(null, e);
      return null;

    } finally {
      // Always runs, so a key this call took is released even when processing throws or is
      // filtered out.
      if (started) stopProcessing(key);
      if (monitor != null) { monitor.stop(); }
    }
  }

  private boolean isNameNull(String className) {
    if (className == null) {
      return true;
    } else if (className.length() == 0) {
      log.warn("Empty class name detected while processing class '{}' by {}", className, Platform.classIdentityString(this.getClass()));
      return true;
    }
    return false;
  }

  protected byte[] processImpl(ClassLoader loader, byte[] clazz, String className, String dotClassName) throws NotFoundException,
    CannotCompileException, IOException {
    // A new pool is built for every class, so no CtClass state carries over between calls. The
    // ByteArrayClassPath at the head of the path makes cpool.get return the incoming bytes rather
    // than a copy found through the loader.
    ClassPool cpool = getClassPool(loader, dotClassName, clazz);
    CtClass cc = cpool.get(dotClassName);
    // Ensures the subclass may modify cc before toBytecode is called.
    cc.defrost();

    // Only a true result produces new bytecode; false yields null.
    if ( process(cpool, loader, cc) ) {
      return cc.toBytecode();
    } else {
      return null;
    }
  }

  private void stopProcessing(ClassKey key) {
    Set<ClassKey> set = processing.get();
    if (set == null) {
      return;
    }

    // Dropping the ThreadLocal entry when the set empties pairs with the lazy creation in
    // checkAndStartProcessing.
    set.remove(key);
    if (set.isEmpty()) {
      processing.remove();
    }
  }

  private boolean checkAndStartProcessing(ClassKey key) {
    Set<ClassKey> set = processing.get();
    if (set == null) {
      set = new HashSet<ClassKey>(1);
      processing.set(set);
    }
    // A key already present means this thread is inside processing of the same loader/class pair.
    if (set.contains(key)) return false;

    set.add(key);
    return true;
  }

  protected static ClassPool getClassPool(ClassLoader loader, String className, byte[] clazz) {
    ClassPool cpool = new ClassPool();

    for(final ClassPath path : ConditionalJavassistClassBytecodeProcessor.getClasspath(loader, className, clazz).classPaths) {
      cpool.appendClassPath(path);
    }
    return cpool;
  }

  public abstract boolean process(ClassPool cpool, ClassLoader loader, CtClass c) throws CannotCompileException, NotFoundException;

  /**
   * Without className, only the loader and class paths are searched. The loader path is wrapped
   * twice: "Foo" is rejected for having no dot, and "java.lang.String" is rejected by ignoreJava.
   * The second path only rejects default-package names.
   */
  public static CompositeClassPath getClasspath(ClassLoader loader, String className, byte[] clazz) {
    ClassPath one = ignoreJava(ignoreDefaultPackage(new RestrictedLoaderClassPath(loader)));
    ClassPath two = ignoreDefaultPackage(new RestrictedClassClassPath());

    if (className == null) return new CompositeClassPath(Arrays.asList(one, two));
    return new CompositeClassPath(Arrays.asList(new ByteArrayClassPath(className, clazz), one, two));
  }

  /**
   * Checks each direct interface and that interface's own interfaces, then recurses on the
   * superclass until getSuperclass yields null. A NotFoundException while reading interfaces is
   * swallowed and the search moves to the superclass. One from getSuperclass propagates.
   */
  protected boolean implementsInterface(CtClass cc, String iface) throws NotFoundException {
    if (cc == null) {
      return false;
    }

    try {
      for (CtClass intf : cc.getInterfaces()) {
        if (intf.getName().equals(iface)) {
          return true;
        }

        for (CtClass superIntf : intf.getInterfaces()) {
          if (superIntf.getName().equals(iface)) {
            return true;
          }
        }
      }
    } catch (NotFoundException e) {}

    return implementsInterface(cc.getSuperclass(), iface);
  }

  private static final ClassFilter ignoreDefault = new ClassFilter() {
    public boolean accept(String cn) {
      // Accepts only names containing a dot, e.g. "a.Foo" but not "Foo".
      return cn.indexOf('.') != -1;
    }
  };

  private static ClassPath ignoreDefaultPackage(ClassPath parent) {
    return new FilterClassPathWrapper(parent, ignoreDefault);
  }

  /**
   * Rejects classes from the java.* package
   */
  private static final ClassFilter ignoreJava = new ClassFilter() {
    public boolean accept(String cn) {
      return !cn.startsWith("java.");
    }
  };

  private static ClassPath ignoreJava(ClassPath parent) {
    return new FilterClassPathWrapper(parent, ignoreJava);
  }

  /**
   * Names the filter rejects look absent: find returns null and openClassfile throws
   * NotFoundException. Both methods route an IllegalStateException from the delegate through
   * handleIllegalStateException.
   */
  private static class FilterClassPathWrapper implements ClassPath {
    final ClassPath delegate;
    final ClassFilter filter;

    FilterClassPathWrapper(ClassPath delegate, ClassFilter filter) {
      this.delegate = delegate;
      this.filter = filter;
    }

    public void close() {
      this.delegate.close();
    }

    public URL find(String className) {
      if (!filter.accept(className)) {
        return null;
      }

      try {
        return this.delegate.find(className);
      } catch (IllegalStateException e) {
        handleIllegalStateException(e);
        return null;
      }
    }

    /**
     * Logs the exception if it was thrown by Tomcat's WebappClassLoaderBase, rethrows it otherwise.
     *
     * @param ise The IllegalStateException thrown from delegate.find() or openClassfile().
     */
    private void handleIllegalStateException(IllegalStateException ise) {
      // The target class name is assembled with JavassistNames.dotJoin rather than written as one
      // literal. Only that class's exception is logged at trace level and swallowed.
      if (exceptionIsThrownFrom(ise, JavassistNames.dotJoin("org.apache", "catalina.loader.WebappClassLoaderBase"))) {
        log.trace("Trying to load a class after webapp has been stopped: {}", ise.toString());
      } else {
        throw ise;
      }
    }

    private static boolean exceptionIsThrownFrom(Exception e, String className) {
      StackTraceElement[] stackTrace = e.getStackTrace();
      // Only the top stack frame is compared, so the exception counts only if it was thrown
      // directly inside that class.
      return stackTrace != null && stackTrace.length > 0 && className.equals(stackTrace[0].getClassName());
    }

    public InputStream openClassfile(String className) throws NotFoundException {
      if (!filter.accept(className)) {
        throw new NotFoundException(className);
      }

      try {
        return this.delegate.openClassfile(className);
      } catch (IllegalStateException e) {
        handleIllegalStateException(e);
        return null;
      }
    }
  }

  private interface ClassFilter {
    boolean accept(String cn);
  }

  /**
   * Identity of one loader/class pair in the re-entry set. A null loader is allowed, and loaders
   * compare with equals.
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
      }
      else if (!loader.equals(other.loader)) return false;

      if (className == null) {
        if (other.className != null) return false;
      }
      else if (!className.equals(other.className)) return false;

      return true;
    }
  }
}
