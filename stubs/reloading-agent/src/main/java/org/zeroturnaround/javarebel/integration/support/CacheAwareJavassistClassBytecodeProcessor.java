/*
 * Stand-in for the SDK of the class-reloading agent that hosts 019_jackson3 (not in the repository).
 * Written against javassist; the build relocates it to org.zeroturnaround.bundled.javassist.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * A processor that edits a class with javassist. The result is kept per class bytes and per the
 * key of {@link #getCachingPolicy}, so the same class loading again is not processed again. A
 * processor that fails leaves the class as it was.
 */
public abstract class CacheAwareJavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  private static final Logger log = Logger.getLogger(CacheAwareJavassistClassBytecodeProcessor.class.getName());

  private final Map<String, byte[]> results = new ConcurrentHashMap<>();

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  /** By default the result depends on the class bytes alone. */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.NONE;
  }

  @Override
  public final byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    ClassPool cp = new ClassPool(true);
    cp.insertClassPath(new LoaderClassPath(cl));
    String key = className + '@' + Arrays.hashCode(bytecode) + '@' + getCachingPolicy(cp, cl).key;
    byte[] cached = results.get(key);
    if (cached != null) {
      return cached;
    }
    CtClass ctClass = null;
    try {
      ctClass = cp.makeClass(new java.io.ByteArrayInputStream(bytecode));
      process(cp, cl, ctClass);
      byte[] result = ctClass.toBytecode();
      results.put(key, result);
      return result;
    }
    catch (Exception e) {
      log.log(Level.WARNING, getClass().getName() + " failed on " + className, e);
      return bytecode;
    }
    finally {
      if (ctClass != null) {
        ctClass.detach();
      }
    }
  }

  /** What besides the class bytes a processing result depends on. */
  public static final class CachingPolicy {

    static final CachingPolicy NONE = new CachingPolicy("");

    final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    /** The result depends on which of the named classes the class pool can find. */
    public static CachingPolicy keyOnClasses(ClassPool cp, String[] classNames) {
      StringBuilder key = new StringBuilder();
      for (String name : classNames) {
        key.append(cp.getOrNull(name) != null ? '1' : '0');
      }
      return new CachingPolicy(key.toString());
    }
  }
}
