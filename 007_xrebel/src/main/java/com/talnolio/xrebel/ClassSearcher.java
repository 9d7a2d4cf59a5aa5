/*
 * Finds the bytecode processors that apply to a class by walking its interfaces and superclasses
 * and looking each ancestor's name up in a ProcessorRegistry. findProcessors parses the class
 * bytes. For a class that ClassInfo does not report as root, it builds a class path for the loader
 * and a SearchContext that resolves ancestors and gathers processors. An optional HierarchyVisitor
 * sees each class examined. Names whose walk found nothing are remembered per class loader in a
 * size-capped set, so later walks stop at them early.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassReader;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractClassProcessor;
import com.talnolio.xrebel.cbp.ClassBytecodeProcessor;
import com.talnolio.xrebel.cbp.CompositeClassPath;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

class ClassSearcher {
  private static final Logger LOG = LoggerFactory.getLogger("SearchingCBP");

  // Per class loader cache of class names that matched no processors.
  private final Map<ClassLoader, Set<String>> matchCache = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Set<String>>());

  private final ProcessorRegistry registry;
  private final HierarchyVisitorProvider filter;

  ClassSearcher(ProcessorRegistry registry, HierarchyVisitorProvider filter) {
    this.registry = registry;
    this.filter = filter;
  }

  Collection<ClassBytecodeProcessor> findProcessors(ClassLoader loader, String name, byte[] data) {
    Set<String> nonMatchingClasses = cacheFor(loader);

    // A null name skips the cache check, because isCached treats null as cached and would
    // otherwise reject every unnamed class.
    if (name != null && isCached(name, nonMatchingClasses)) {
      return null;
    }

    ClassInfo classInfo = new ClassInfo(name, new ClassReader(data));
    // Without a filter there is no visitor, and the walk only collects processors.
    HierarchyVisitor visitor = filter != null ? filter.createVisitor(loader) : null;

    // root classes have no hierarchy to search
    if(!classInfo.isRoot()) {
      CompositeClassPath classPathList = AbstractClassProcessor.buildClassPathList(loader, name, data);
      SearchContext context = new SearchContext(classPathList, visitor);
      walkHierarchy(classInfo, context, nonMatchingClasses);
      return context.processors;
    } else if(visitor != null) {
      // A root class yields no processors but is still shown to the visitor.
      visitor.visit(classInfo);
    }

    return null;
  }

  private void walkHierarchy(ClassInfo classInfo, SearchContext context, Set<String>nonMatchingClasses) {
    try {
      if (context.visitor != null) {
        context.visitor.visit(classInfo);
      }

      String[] interfaces = classInfo.getInterfaces();
      if(interfaces != null) {
        for(String i: interfaces) {
          // isCached also answers true for a null name, which ends that branch of the walk.
          if (!isCached(i, nonMatchingClasses)) {
            List<ClassBytecodeProcessor> p = registry.getProcessors(i);
            context.addProcessors(p);
            walkHierarchy(context.resolve(i), context, nonMatchingClasses);
          }
        }
      }

      if(!classInfo.isRoot()) {
        String superClass = classInfo.getSuperName();

        if (!isCached(superClass, nonMatchingClasses)) {
          List<ClassBytecodeProcessor> p = registry.getSuperProcessors(superClass);
          context.addProcessors(p);
          walkHierarchy(context.resolve(superClass), context, nonMatchingClasses);
        }
      }

      // Cache classes without matches for faster lookup
      if (context.isEmpty() && classInfo.name != null && !registry.hasProcessors(classInfo.name)) {
        LOG.trace("Adding {} to not matching", classInfo.name);
        nonMatchingClasses.add(classInfo.name);
      }
    } catch (RuntimeException e) {
      // failures are tolerated only for JRebel proxies
      if (classInfo.isJRebelProxy()) {
        LOG.trace("Failed to walk class hierarchy of JRebel proxy: {}: {}", classInfo.name, e);
      } else {
        // Any other failure propagates to the caller of findProcessors.
        throw e;
      }
    }
  }

  private boolean isCached(String className, Set<String> nonMatchingClasses) {
    if (className == null) {
      return true;
    }
    if (nonMatchingClasses.contains(className)) {
      LOG.trace("Non-match result cache hit: {}", className);
      return true;
    }
    return false;
  }

  private Set<String> cacheFor(ClassLoader loader) {
    Set<String> cache = matchCache.get(loader);
    if (cache == null) {
      // Created on first use for a loader and capped at 5000 names.
      cache = SetFactory.newSetFromMap(new CacheBuilder.Builder().maximumSize(5000).build());
      matchCache.put(loader, cache);
    }
    return cache;
  }
}
