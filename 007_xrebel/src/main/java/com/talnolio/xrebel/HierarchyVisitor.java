/*
 * Callback that ClassSearcher gives each class it examines during a lookup.
 */
package com.talnolio.xrebel;

public interface HierarchyVisitor {

  void visit(ClassInfo classInfo);
}
