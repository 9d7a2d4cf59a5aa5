package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassReader;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.cbp.CompositeClassPath;
import com.talnolio.xrebel.cbp.SdkBytecodeProcessor;
import com.talnolio.xrebel.util.BoundedLinkedHashMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Collects processors registered for a class's interfaces and superclasses, remembering per loader
 * the names known to match nothing.
 */
class SearchingClassProcessor {

  private static final Logger logger = LoggerFactory.getLogger("SearchingCBP");

  /**
   * Weak keys let a class loader be collected along with its cache.
   */
  private final Map<ClassLoader,Set<String>> nonMatchCache = Collections.synchronizedMap(new WeakHashMap<ClassLoader,Set<String>>());

  private final ProcessorRegistry registry;

  private final ClassHierarchyFactory hierarchyFactory;

  SearchingClassProcessor(ProcessorRegistry registry, ClassHierarchyFactory hierarchyFactory) {
    this.registry = registry;
    this.hierarchyFactory = hierarchyFactory;
  }

  Collection<BytecodeProcessor> findProcessors(ClassLoader classLoader, String className, byte[] bytes) {
    // Inputs under 30 bytes are rejected before parsing and yield no processors.
    if (bytes.length < 30) {
      logger.warn("Tried to load a class too small to be loadable. Bytes: " + Arrays.toString(bytes));
      return null;
    }
    Set<String> nonMatching = getNonMatchCache(classLoader);
    // A null className skips the cache check here, though it counts as a cached non-match
    // elsewhere.
    if (className != null && isCachedNonMatch(className, nonMatching)) {
      return null;
    }

    ClassReader cr;
    try {
      cr = new ClassReader(bytes);
    } catch (Exception e) {
      String bs;
      // Short inputs are logged in full; longer ones only by length, to keep the log small.
      if (bytes.length < 100) {
        bs = Arrays.toString(bytes);
      } else {
        bs = "byte<" + bytes.length + ">";
      }
      logger.error("Failed to read class with bytes: " + bs, e);
      return null;
    }
    HierarchyNode currentNode = new HierarchyNode(className, cr);
    ClassHierarchy hierarchy = hierarchyFactory != null ? hierarchyFactory.forClassLoader(classLoader) : null;
    // A root class has no superclass to search, so it is only added to the hierarchy and gets no
    // processors.
    if (currentNode.isRoot()) {
      if (hierarchy != null) {
        hierarchy.add(currentNode);
      }
    } else {
      CompositeClassPath classPath = SdkBytecodeProcessor.createClassPathChain(classLoader, className, bytes);
      SearchContext context = new SearchContext(classPath, hierarchy);
      this.walkHierarchy(currentNode, context, nonMatching);
      return context.processors;
    }
    return null;
  }

  private void walkHierarchy(HierarchyNode currentNode, SearchContext context, Set<String> nonMatching) {
    try {
      if (context.hierarchy != null) {
        context.hierarchy.add(currentNode);
      }

      String[] interfaces = currentNode.getInterfaces();
      if (interfaces != null) {
        for (String anInterface : interfaces) {
          if (!isCachedNonMatch(anInterface, nonMatching)) {
            // Interfaces use plain processors, while superclasses use post processors.
            context.addProcessors(registry.getProcessors(anInterface));
            HierarchyNode child = context.getNode(anInterface);
            this.walkHierarchy(child, context, nonMatching);
          }
        }
      }
      if (!currentNode.isRoot()) {
        String parentClass = currentNode.getSuperName();
        if (!isCachedNonMatch(parentClass, nonMatching)) {
          context.addProcessors(registry.getPostProcessors(parentClass));
          HierarchyNode child = context.getNode(parentClass);
          this.walkHierarchy(child, context, nonMatching);
        }
      }
      // A class is cached as non-matching only when nothing matched so far in this search and it
      // has no processors itself.
      if (context.hasNoMatches() && currentNode.className != null && !registry.hasProcessors(currentNode.className)) {
        logger.trace("Adding {} to not matching", currentNode.className);
        nonMatching.add(currentNode.className);
      }
    } catch (RuntimeException e) {
      // Failures are swallowed only for JRebel proxies; any other class rethrows.
      if (currentNode.isJRebelProxy()) {
        logger.trace("Failed to walk class hierarchy of JRebel proxy: {}: {}", currentNode.className, e);
      } else {
        throw e;
      }
    }
  }

  private boolean isCachedNonMatch(String className, Set<String> nonMatched) {
    // A null name, as for a missing superclass, ends that branch of the walk.
    if (className == null) {
      return true;
    }
    if (nonMatched.contains(className)) {
      logger.trace("Non-match result cache hit: {}", className);
      return true;
    }
    return false;
  }

  private Set<String> getNonMatchCache(ClassLoader cl) {
    Set<String> nonMatching = nonMatchCache.get(cl);
    if (nonMatching == null) {
      // bounded per class loader to limit memory use
      nonMatching = Collections.synchronizedSet(Collections.newSetFromMap(new BoundedLinkedHashMap<String,Boolean>(5000)));
      nonMatchCache.put(cl, nonMatching);
    }

    return nonMatching;
  }

}
