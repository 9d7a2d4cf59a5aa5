/*
 * Base for Javassist-based class transformers. process turns the loader's internal class name into
 * a dotted one and builds a fresh ClassPool whose first entry serves the incoming bytes. It then
 * hands the CtClass to the subclass's abstract process and returns the rewritten bytes. The
 * remaining pool entries come from the receiving loader, the class path, the agent's resources and
 * the module loader. Each is wrapped in FilteredClassPath so default-package names are skipped and
 * java.* names are kept off the loader and agent paths. Failures are reported on the console and
 * yield null, except for a few errors that must abort the load.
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
import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.sdk.trans.AgentResourceLoaderClassPath;
import com.talnolio.xrebel.sdk.trans.ModuleResourceLoader;
import com.talnolio.xrebel.sdk.trans.RestrictedClassClassPath;
import com.talnolio.xrebel.sdk.trans.RestrictedLoaderClassPath;
import com.talnolio.xrebel.Platform;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.io.InputStream;
import java.net.URL;

public abstract  class JavassistClassBytecodeProcessor implements BytecodeProcessor {
  static final Logger log = LoggerFactory.getLogger("Transforms");


  private static final ConsoleLogger consoleLog = ConsoleLoggerImpl.getInstance();

  public JavassistClassBytecodeProcessor() {
  }

  @Override
  public byte[] process(ClassLoader loader, String className, byte[] classfileBuffer) {
    // A null result tells the ClassFileTransformer caller that the class is unchanged.
    if (className == null) return null;

    log.trace("Starting to transform '{}' by '{}'.", className, this);

    byte[] modifiedCode = null;

    // Internal names use slashes, so 'com/x/Foo' becomes 'com.x.Foo', the form that ClassPool.get
    // expects.
    String javaClassName = className.replace('/', '.');
    try {
      ClassPool pool = getClassPool(loader, javaClassName, classfileBuffer);
      CtClass classToEnhance = pool.get(javaClassName);
      // Makes the class editable before the subclass changes it; toBytecode below freezes it
      // again.
      classToEnhance.defrost();
      process(pool, loader, classToEnhance);

      modifiedCode = classToEnhance.toBytecode();
    } catch (Throwable e) {
      // Only ClassCircularityError and LinkageErrors whose class name the blacklist matches are
      // rethrown.
      if ((e instanceof LinkageError && ClassNameFilter.ztInternalBlacklist.matches(e.getClass().getName())) || e instanceof ClassCircularityError) {
        throw (Error)e; // this one should abort the class load
      }
      consoleLog.showError("Class '" + javaClassName + "' could not be processed by " + Platform.classIdentityString(getClass()), e);
    }

    return modifiedCode;
  }

  /**
   * @param loader receiver classloader.
   * @return the class pool where the classes are found from.
   */
  protected ClassPool getClassPool(ClassLoader loader, String className, byte[] classBytes) {
    // Builds a new pool on every call, so no CtClass state carries over between transforms;
    // Javassist searches the appended paths in the order they were added.
    ClassPool pool = new ClassPool();
    // This entry goes first so the bytes being transformed win over any copy the receiving loader
    // would return.
    pool.appendClassPath(new ByteArrayClassPath(className, classBytes));
    pool.appendClassPath(ignoreJava(ignoreDefaultPackage(new RestrictedLoaderClassPath(loader))));
    pool.appendClassPath(ignoreDefaultPackage(new RestrictedClassClassPath()));
    // load resources from the agent
    pool.appendClassPath(ignoreJava(ignoreDefaultPackage(new AgentResourceLoaderClassPath(AgentAccess.getResourceLoader()))));
    // load java.* resources from XRebel module system
    pool.appendClassPath(new FilteredClassPath(new ModuleResourceLoader(), new ClassFilter() {

      @Override
      public boolean matches(String qualifiedClassName) {
        // The reverse of ignoreJava: only java.* names pass, so those names reach the module
        // loader while the loader and agent paths skip them.
        return qualifiedClassName.startsWith("java.");
      }

    }));
    return pool;
  }

  /**
   * Subclass hook that edits classToEnhance in place; anything it throws is caught and reported by
   * process.
   */
  public abstract void process(ClassPool pool, ClassLoader loader, CtClass classToEnhance) throws CannotCompileException, NotFoundException;

  private interface ClassFilter {
    public boolean matches(String qualifiedClassName);
  }

  private static final ClassFilter ignoreDefault = new ClassFilter() {
    @Override
    public boolean matches(String qualifiedClassName) {
      // Rejects default-package names: 'Foo' has no dot and is never looked up, while 'a.Foo'
      // passes.
      return qualifiedClassName.indexOf('.') != -1;
    }
  };

  private static final ClassFilter ignoreJava = new ClassFilter() {
    @Override
    public boolean matches(String qualifiedClassName) {
      return !qualifiedClassName.startsWith("java.");
    }
  };

  private static ClassPath ignoreDefaultPackage(ClassPath classPath) {
    return new FilteredClassPath(classPath, ignoreDefault);
  }

  private static ClassPath ignoreJava(ClassPath classPath) {
    return new FilteredClassPath(classPath, ignoreJava);
  }

  /**
   * Gate in front of another path: a rejected name looks absent, as a null URL from find and a
   * NotFoundException from openClassfile, which CompositeClassPath treats as 'try the next path'.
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
      return delegate.find(qualifiedClassName);
    }

    @Override
    public InputStream openClassfile(String classname) throws NotFoundException {
      if (!filter.matches(classname)) throw new NotFoundException(classname);
      return delegate.openClassfile(classname);
    }

    public void close() {
      delegate.close();
    }

  }

  /**
   * Generates source code that obtains an instance of the given class from {@link XRebelInjector}.
   *
   * @return the code for the injection
   */
  public static String inject(Class clazz) {
    // For com.x.Foo this yields
    // ((com.x.Foo)com.talnolio.xrebel.modules.sdk.XRebelInjector.getInstance(com.x.Foo.class)), a
    // cast expression for splicing into Javassist source strings.
    return "((" + clazz.getName() + ")" + XRebelInjector.class.getName() + ".getInstance(" + clazz.getName() + ".class))";
  }

}
