package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.sdk.BoottimeServices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a servlet container in a test the way the agent sees it: the processors that the patchers
 * register through {@link BoottimeServices#addCBP} are kept by class name, and a class loader loads
 * the container, the servlet API and the test application from the test class path, running those
 * processors over each class as the agent's transformer would. The agent's own classes come from
 * the parent loader, as they do from the boot class path under the agent.
 */
public final class InstrumentedContainer {

  /**
   * Keyed by dotted class name, the form loadClass receives. A class may have several processors,
   * and they run in registration order.
   */
  private final Map<String, List<BytecodeProcessor>> hooks = new HashMap<String, List<BytecodeProcessor>>();

  /** The boot-time services the patchers register their processors with. */
  public BoottimeServices services() {
    return (BoottimeServices) Proxy.newProxyInstance(BoottimeServices.class.getClassLoader(), new Class<?>[] {BoottimeServices.class},
        new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("addCBP")) {
              // addCBP may be given one class name or an array of them; the processor is
              // registered under each name.
              String[] names = args[0] instanceof String[] ? (String[]) args[0] : new String[] {(String) args[0]};
              for (String name : names) {
                if (!hooks.containsKey(name)) {
                  hooks.put(name, new ArrayList<BytecodeProcessor>());
                }
                hooks.get(name).add((BytecodeProcessor) args[1]);
              }
            }
            return null;
          }
        });
  }

  /** Loads the class through a loader that instruments every class whose name starts with one of the prefixes. */
  public Class<?> load(String className, final String... instrumentedPrefixes) throws ClassNotFoundException {
    // A new loader on each call, so each test defines its own fresh copies of the instrumented
    // classes.
    return new ClassLoader(getClass().getClassLoader()) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        boolean instrumented = false;
        for (String prefix : instrumentedPrefixes) {
          instrumented |= name.startsWith(prefix);
        }
        // Other classes, including the agent's, are delegated to the parent. Matching classes are
        // defined here instead, child-first, so that they pass through the processors.
        if (!instrumented) {
          return super.loadClass(name, resolve);
        }
        // The per-name lock and the findLoadedClass check stop a class from being defined twice,
        // which would throw LinkageError.
        synchronized (getClassLoadingLock(name)) {
          Class<?> c = findLoadedClass(name);
          if (c == null) {
            byte[] bytes = read(name);
            List<BytecodeProcessor> processors = hooks.get(name);
            if (processors != null) {
              for (BytecodeProcessor processor : processors) {
                // Processors get the slash-separated name. A null result leaves the bytes
                // unchanged, and each processor sees the output of the one before it.
                byte[] processed = processor.process(this, name.replace('.', '/'), bytes);
                if (processed != null) {
                  bytes = processed;
                }
              }
            }
            c = defineClass(name, bytes, 0, bytes.length);
          }
          if (resolve) {
            resolveClass(c);
          }
          return c;
        }
      }

      private byte[] read(String name) throws ClassNotFoundException {
        // The bytes come from the parent's resources, which is the test class path.
        InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class");
        if (in == null) {
          throw new ClassNotFoundException(name);
        }
        try {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte[] buffer = new byte[8192];
          for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
          }
          in.close();
          return out.toByteArray();
        } catch (IOException e) {
          throw new ClassNotFoundException(name, e);
        }
      }
    }.loadClass(className);
  }
}
