/*
 * Turns one class's bytecode into transformed bytecode. process builds a private Javassist
 * ClassPool whose first class path serves the supplied bytes, loads the class from it, hands it to
 * the subclass hook and returns the rewritten bytes. Lookups of other classes fall through to the
 * loader and to a class-based path. Each of these is wrapped in FilteredClassPath so that names
 * without a package, and for the loader also java.* names, are never searched there. Failures are
 * logged and give a null result, except the linkage errors that are rethrown.
 */
package com.talnolio.xrebel.cbp;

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
import com.talnolio.xrebel.Platform;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.io.InputStream;
import java.net.URL;

public abstract class AbstractBytecodeTransformer implements ClassBytecodeProcessor {
  static final Logger logger = LoggerFactory.getLogger("Transforms");
  private static final ConsoleLogger consoleLogger = ConsoleLogger.getInstance();

  /**
   * Returns null both for a null name and for any failure that is not rethrown, so callers get
   * either fully rewritten bytes or null, never partial output.
   */
  @Override
  public byte[] process(ClassLoader classLoader, String className0, byte[] bytecode) {
    if (className0 == null) {
      return null;
    }

    logger.trace("Starting to transform '" + className0 + "' by '" + this + "'.");

    CtClass clazz = null;
    // Javassist expects dotted names, so a slash-separated internal name such as a/b/C becomes
    // a.b.C before the pool lookup.
    String className1 = className0.replace('/', '.');
    try {
      // A new pool per call keeps classes from one transformation out of the next; it must exist
      // before get, since only its first path knows these bytes.
      ClassPool cp = createClassPool(classLoader, className1, bytecode);
      clazz = cp.get(className1);
      // defrost lets the class be edited even if the pool has frozen it.
      clazz.defrost();
      process(cp, classLoader, clazz);
      return clazz.toBytecode();
    }
    catch (Throwable t) {
      // Linkage and circularity errors must reach the class loader unchanged
      if (t instanceof LinkageError && ClassNameFilter.ztInternalBlacklist.matches(t.getClass().getName())
          || t instanceof ClassCircularityError) {
        throw (Error)t;
      }
      consoleLogger.showError("Class '" + className1 + "' could not be processed by " + Platform.classIdentityString(getClass()), t);
    }

    return null;
  }

  /**
   * Javassist searches the paths in append order, so the supplied bytes win over any copy of the
   * same class the loader could return; subclasses may override this method to change the search.
   */
  protected ClassPool createClassPool(ClassLoader loader, String clazzName, byte[] bytecode) {
    ClassPool cp = new ClassPool();
    cp.appendClassPath(new ByteArrayClassPath(clazzName, bytecode));
    // Example: java.lang.String is refused by the loader path but can still be found by the next
    // path, and a package-less name like Foo is refused by both wrapped paths.
    cp.appendClassPath(withoutJavaNames(withDottedNames(new RestrictedLoaderClassPath(loader))));
    cp.appendClassPath(withDottedNames(new RestrictedClassClassPath()));
    return cp;
  }

  /**
   * Subclass hook that edits clazz in place; anything it throws is caught by process above and
   * reported or rethrown there.
   */
  public abstract void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws CannotCompileException,
      NotFoundException;

  private static interface NamePredicate {
    boolean accepts(String name);
  }

  // Only names inside a package (containing a dot) are looked up
  private static final NamePredicate dottedNameFilter = new NamePredicate() {
    @Override
    public boolean accepts(String name) {
      return name.indexOf('.') != -1;
    }
  };

  private static final NamePredicate nonJavaFilter = new NamePredicate() {
    @Override
    public boolean accepts(String name) {
      return !name.startsWith("java.");
    }
  };

  private static ClassPath withDottedNames(ClassPath delegate) {
    return new FilteredClassPath(delegate, dottedNameFilter);
  }

  private static ClassPath withoutJavaNames(ClassPath delegate) {
    return new FilteredClassPath(delegate, nonJavaFilter);
  }

  // Delegates to another class path only for names accepted by the filter
  private static class FilteredClassPath implements ClassPath {
    final ClassPath delegate;
    final NamePredicate filter;

    FilteredClassPath(ClassPath delegate, NamePredicate filter) {
      this.delegate = delegate;
      this.filter = filter;
    }

    @Override
    public void close() {
      delegate.close();
    }

    @Override
    public URL find(String classname) {
      // A rejected name reads as absent here, so the pool goes on to the next path.
      if (!filter.accepts(classname))
        return null;

      return delegate.find(classname);
    }

    @Override
    public InputStream openClassfile(String classname) throws NotFoundException {
      // This method returns a stream rather than a location, so absence has to be reported as
      // NotFoundException instead of null.
      if (!filter.accepts(classname))
        throw new NotFoundException(classname);

      return delegate.openClassfile(classname);
    }
  }
}
