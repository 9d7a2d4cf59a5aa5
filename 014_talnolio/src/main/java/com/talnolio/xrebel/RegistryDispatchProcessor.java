package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassReader;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.util.BoundedLinkedHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Global processor that applies the processors registered in the ProcessorRegistry for a class's
 * interfaces (and their super-interfaces) and superclasses. The supertypes are read from the class
 * bytes and, for the ones further up, from the defining loader's resources; a class whose
 * supertypes match nothing is remembered per loader and not searched again.
 */
public class RegistryDispatchProcessor implements BytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("SearchingCBP");

  private final ProcessorRegistry registry;
  private final ClassLoaderSupport classLoaderSupport;
  /**
   * Weak keys let class loaders be collected despite this cache. Both sets are synchronized
   * because process may run on several threads.
   */
  private final Map<ClassLoader, Set<String>> nonMatching = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Set<String>>());
  private final Set<String> nonMatchingInBootLoader = Collections.synchronizedSet(Collections.newSetFromMap(new BoundedLinkedHashMap<String, Boolean>(5000)));

  public RegistryDispatchProcessor(ProcessorRegistry registry, ClassLoaderSupport classLoaderSupport) {
    this.registry = registry;
    this.classLoaderSupport = classLoaderSupport;
  }

  @Override
  public byte[] process(ClassLoader loader, String className, byte[] bytes) {
    // With nothing registered, no class bytes are parsed at all.
    if (registry.processors.isEmpty() && registry.superProcessors.isEmpty()) {
      return null;
    }
    if (className == null || bytes == null || classLoaderSupport.isExcluded(className)) {
      return null;
    }
    Set<String> cache = cacheFor(loader);
    if (cache.contains(className)) {
      return null;
    }
    List<BytecodeProcessor> found = new ArrayList<BytecodeProcessor>();
    try {
      ClassReader reader = new ClassReader(bytes);
      Set<String> visited = new LinkedHashSet<String>();
      collect(loader, reader.getInterfaces(), reader.getSuperName(), found, visited, cache);
    } catch (RuntimeException e) {
      log.debug("Could not search the supertypes of " + className, e);
      return null;
    }
    if (found.isEmpty()) {
      // Only classes without a match are cached. collect also treats a cached supertype as having
      // no matching ancestors and does not read it again, though its own registry entries are
      // still checked.
      cache.add(className);
      return null;
    }
    byte[] current = bytes;
    boolean modified = false;
    // Processors run in discovery order, each getting the previous one's output. A null result
    // leaves the bytes as they were.
    for (BytecodeProcessor processor : found) {
      byte[] result = processor.process(loader, className, current);
      if (result != null) {
        current = result;
        modified = true;
      }
    }
    return modified ? current : null;
  }

  private void collect(ClassLoader loader, String[] interfaces, String superName, List<BytecodeProcessor> found,
      Set<String> visited, Set<String> cache) {
    if (interfaces != null) {
      for (String itf : interfaces) {
        // Keeps a type reached along several paths, such as a shared super-interface, from being
        // handled twice.
        if (!visited.add(itf)) {
          continue;
        }
        classLoaderSupport.supertypeFound(loader, itf);
        addAll(found, registry.getProcessors(itf));
        if (!cache.contains(itf)) {
          ClassReader parent = read(loader, itf);
          if (parent != null) {
            // For an interface only its super-interfaces are followed, hence the null superclass.
            collect(loader, parent.getInterfaces(), null, found, visited, cache);
          }
        }
      }
    }
    // A superclass is looked up in both superProcessors and processors, while interfaces only use
    // processors. java/lang/Object is never looked up.
    if (superName != null && !"java/lang/Object".equals(superName) && visited.add(superName)) {
      classLoaderSupport.supertypeFound(loader, superName);
      addAll(found, registry.getSuperProcessors(superName));
      addAll(found, registry.getProcessors(superName));
      if (!cache.contains(superName)) {
        ClassReader parent = read(loader, superName);
        if (parent != null) {
          collect(loader, parent.getInterfaces(), parent.getSuperName(), found, visited, cache);
        }
      }
    }
  }

  private static void addAll(List<BytecodeProcessor> found, List<BytecodeProcessor> processors) {
    if (processors != null) {
      for (BytecodeProcessor p : processors) {
        // A processor registered for several supertypes runs once, at its first position.
        if (!found.contains(p)) {
          found.add(p);
        }
      }
    }
  }

  static ClassReader read(ClassLoader loader, String internalName) {
    String resource = internalName + ".class";
    // Internal names map directly to resource paths: "java/util/List" is read from
    // "java/util/List.class". A null loader reads through the system loader.
    InputStream in = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
    if (in == null) {
      return null;
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
      return new ClassReader(out.toByteArray());
    } catch (IOException e) {
      // A read failure counts as not found, so supertypes above this one are not searched.
      return null;
    } finally {
      try {
        in.close();
      } catch (IOException ignored) {
      }
    }
  }

  private Set<String> cacheFor(ClassLoader loader) {
    if (loader == null) {
      return nonMatchingInBootLoader;
    }
    Set<String> cache = nonMatching.get(loader);
    if (cache == null) {
      cache = Collections.synchronizedSet(Collections.newSetFromMap(new BoundedLinkedHashMap<String, Boolean>(5000)));
      nonMatching.put(loader, cache);
    }
    return cache;
  }
}
