package com.talnolio.xrebel;

import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.modules.DependentModuleStub;
import com.talnolio.xrebel.sdk.BoottimeServices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the tests of the agent's nested modules share to join a core module as the agent does: boot-time services
 * that record the class processors and dependent module stubs a core module registers, and a class loader that runs
 * the recorded processors on the classes it defines, as the agent's transformer does.
 */
public final class ModuleTestSupport {

  private ModuleTestSupport() {
  }

  /**
   * Boot-time services that record the processors by class name in hooks and the dependent module stubs in stubs.
   */
  public static BoottimeServices recording(final Map<String, List<BytecodeProcessor>> hooks, final List<DependentModuleStub<?>> stubs) {
    // Only processors by exact class name and dependent module stubs are recorded; every other
    // registration is dropped, so a core module that relies on those does nothing here.
    return new BoottimeServices() {
      public void addCBP(String className, BytecodeProcessor cbp) {
        List<BytecodeProcessor> list = hooks.get(className);
        // A class may collect several processors; they run in the order they were registered.
        if (list == null) hooks.put(className, list = new ArrayList<BytecodeProcessor>());
        list.add(cbp);
      }

      public void addCBP(String[] classNames, BytecodeProcessor cbp) {
        for (String name : classNames) addCBP(name, cbp);
      }

      // The class is not loaded eagerly; its processor runs whenever a loader defines it.
      public void addCBPAndLoadClass(String className, BytecodeProcessor cbp) {
        addCBP(className, cbp);
      }

      public void addCBPForAllClasses(BytecodeProcessor cbp) {
      }

      public void addCBPForInterfaceImplementations(BytecodeProcessor cbp, String... interfaceNames) {
      }

      public void addCBPForSubclasses(String superClassName, BytecodeProcessor cbp) {
      }

      public void addBoottimeCBP(Class<?> scope, BytecodeProcessor cbp) {
      }

      public void addDependentModule(DependentModuleStub<?> stub) {
        stubs.add(stub);
      }

      public Instrumentation getInstrumentation() {
        return null;
      }

      public boolean isRedefining() {
        return false;
      }

      public void addTransformer(ClassFileTransformer transformer) {
      }

      public List<ClassFileTransformer> getTransformers() {
        return new ArrayList<ClassFileTransformer>();
      }

      public boolean isRetransformEnabled() {
        return false;
      }

      @Override
      public java.lang.instrument.ClassFileTransformer getTransformer() {
        return null;
      }

      public void registerInterceptor(String className, BytecodeProcessor interceptor) {
      }

      public void registerClassName(String className) {
      }
    };
  }

  /**
   * Runs the processors recorded for a class on its bytes.
   */
  static byte[] process(ClassLoader loader, Map<String, List<BytecodeProcessor>> hooks, String name, byte[] bytes) {
    List<BytecodeProcessor> processors = hooks.get(name);
    if (processors != null) {
      for (BytecodeProcessor p : processors) {
        // Processors get the internal name with slashes, so "a.b.C" is passed as "a/b/C".
        byte[] changed = p.process(loader, name.replace('.', '/'), bytes);
        // A null result means unchanged; each processor sees the previous one's output.
        if (changed != null) bytes = changed;
      }
    }
    return bytes;
  }

  public static byte[] read(ClassLoader loader, String resource) throws IOException {
    InputStream in = loader.getResourceAsStream(resource);
    if (in == null) {
      throw new IOException("no " + resource);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    // With a non-empty buffer read returns at least one byte or -1 at the end, so the loop stops
    // only at the end of the stream.
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    in.close();
    return out.toByteArray();
  }

  public static URL jarOf(Class<?> c) {
    // The location is the jar or directory the class was loaded from.
    return c.getProtectionDomain().getCodeSource().getLocation();
  }

  /** Loads the application's classes (driver, app) itself and runs them through the processors. */
  public static class InstrumentingLoader extends ClassLoader {
    private final URLClassLoader sources;
    private final Map<String, List<BytecodeProcessor>> hooks;
    private final String[] ownPrefixes;

    public InstrumentingLoader(ClassLoader parent, URL[] urls, Map<String, List<BytecodeProcessor>> hooks, String... ownPrefixes) {
      super(parent);
      // With a null parent the sources see only the given URLs and not the application's class
      // path, so the bytes come from exactly those jars.
      this.sources = new URLClassLoader(urls, null);
      this.hooks = hooks;
      this.ownPrefixes = ownPrefixes;
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      for (String prefix : ownPrefixes) {
        if (name.startsWith(prefix)) {
          Class<?> c = findLoadedClass(name);
          // findLoadedClass comes first because defining the same name twice in one loader throws
          // LinkageError; the synchronized method guards the pair.
          if (c == null) c = findClass(name);
          return c;
        }
      }
      return super.loadClass(name, resolve);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
      byte[] bytes;
      try {
        bytes = read(sources, name.replace('.', '/') + ".class");
      } catch (IOException e) {
        throw new ClassNotFoundException(name, e);
      }
      bytes = process(this, hooks, name, bytes);
      return defineClass(name, bytes, 0, bytes.length);
    }

    @Override
    public URL getResource(String name) {
      URL url = sources.getResource(name);
      // Resources in the given URLs win over the parent's.
      return url != null ? url : super.getResource(name);
    }
  }
}
