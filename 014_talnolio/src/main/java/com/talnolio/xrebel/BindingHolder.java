package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassReader;
import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds what the boot-time class search is bound to: the custom-profiling registry and the
 * packages left out of the search.
 */
public class BindingHolder implements ClassLoaderSupport {

  private final ProfilingConfigRegistry registry;
  /**
   * Internal-name prefixes, e.g. "com/talnolio/xrebel/".
   */
  private final List<String> excludedPrefixes = new CopyOnWriteArrayList<String>();
  /**
   * Internal names of the classes whose method signatures are recorded in the registry.
   */
  private final Set<String> classNames = new CopyOnWriteArraySet<String>();

  public BindingHolder(ProfilingConfigRegistry registry) {
    this.registry = registry;
  }

  @Override
  public void excludePackage(String packageName) {
    // "com.foo" becomes "com/foo/". The trailing slash keeps "com/foo" from matching
    // "com/foobar/X".
    String prefix = packageName.replace('.', '/');
    excludedPrefixes.add(prefix.endsWith("/") ? prefix : prefix + "/");
  }

  @Override
  public boolean isExcluded(String className) {
    // This is a linear scan; the copy-on-write list lets packages be added while a scan is
    // running.
    for (String prefix : excludedPrefixes) {
      if (className.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void registerClassName(String className) {
    // Stored in internal form, so "a.b.C" becomes "a/b/C", matching the names supertypeFound
    // receives.
    classNames.add(className.replace('.', '/'));
  }

  /**
   * Records the signatures of a registered class, as the loader sees its bytes, once per loader.
   */
  @Override
  public void supertypeFound(ClassLoader loader, String internalName) {
    // Classes that were never registered are ignored.
    if (!classNames.contains(internalName)) {
      return;
    }
    Map<String, Set<MethodSignature>> cache = registry.getLoaderCache(loader);
    // Each class is recorded once per loader; a cached entry, even an empty set, is kept.
    if (cache.containsKey(internalName)) {
      return;
    }
    // A null result caches nothing, so a later call tries the class again.
    ClassReader reader = RegistryDispatchProcessor.read(loader, internalName);
    if (reader == null) {
      return;
    }
    final Set<MethodSignature> signatures = new HashSet<MethodSignature>();
    // Signatures are name plus descriptor, so overloads stay distinct, and "<init>" and "<clinit>"
    // are included. A null method visitor and SKIP_CODE leave the method bodies unread.
    reader.accept(new ClassVisitor(Opcodes.ASM9) {
      @Override
      public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        signatures.add(new MethodSignature(name, descriptor));
        return null;
      }
    }, ClassReader.SKIP_CODE);
    cache.put(internalName, signatures);
  }
}
