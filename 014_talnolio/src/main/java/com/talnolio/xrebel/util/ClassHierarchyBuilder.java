/*
 * Tracks a growing set of internal, slash-separated class names and tells whether a class matches
 * it. A class matches directly, through its superclass, or through one of its direct interfaces,
 * checked in that order. When update is true, a match found through the superclass or an interface
 * adds the class to the set, so its later subclasses match too. Transitive matches therefore need
 * parents to be checked before their children. Each result is a Triple of the matched flag, the
 * relation word and the matched name.
 */
package com.talnolio.xrebel.util;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassReader;
import com.talnolio.xrebel.util.tuple.Triple;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Class hierarchy builder.
 * 
 */
public class ClassHierarchyBuilder {
  
  protected final Set<String> classes = new HashSet<String>();
  
  private static final String DIRECT = "is";
  private static final String EXTENDS = "extends";
  private static final String IMPLEMENTS = "implements";
  
  public ClassHierarchyBuilder(String[] classNames) {
    this(Arrays.asList(classNames));
  }
  
  public ClassHierarchyBuilder(Collection<String> classNames) {
    this.classes.addAll(ClassNameUtils.convertToInternalClassNames(classNames));
  }
  
  public final Triple<Boolean, String, String> checkAndUpdateAndReport(byte[] classByteCode) {
    ClassReader cr = new ClassReader(classByteCode);
    return checkAndUpdateAndReport(cr.getClassName(), cr.getSuperName(), cr.getInterfaces());
  }
  
  public final Triple<Boolean, String, String> checkAndUpdateAndReport(String className, String superClassName, String[] interfaces) {
    return checkAndUpdateAndReport(className, superClassName, interfaces, true);
  }
  
  public final Triple<Boolean, String, String> checkAndUpdateAndReport(String className, String superClassName, String[] interfaces, boolean update) {
    if (className != null && this.classes.contains(className)) {
      return Triple.of(true, DIRECT, className);
    }
    
    // Example: with the set holding java/util/List, a/B implementing it returns (true,
    // "implements", "java/util/List") and joins the set. A later a/C extending a/B then returns
    // (true, "extends", "a/B").
    if (superClassName != null && this.classes.contains(superClassName)) {
      if (update) {
        this.classes.add(className);
      }
      return Triple.of(true, EXTENDS, superClassName);
    }
    
    if (interfaces != null) {
      for (String intr : interfaces) {
        if (this.classes.contains(intr)) {
          if (update) {
            this.classes.add(className);
          }
          return Triple.of(true, IMPLEMENTS, intr);
        }
      }
    }
    
    return Triple.of(false, null, null);
  }
  
  @Override
  public String toString() {
    return this.getClass().getSimpleName() + ": " + classes;
  }
}
