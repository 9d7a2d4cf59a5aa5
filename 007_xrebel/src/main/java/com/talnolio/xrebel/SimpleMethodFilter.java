/*
 * Narrows matching to two method keys in forMethod, then lets SafeMethodNameFilter veto events one
 * by one. Only the called method's name is checked, not its owner, so a static call such as
 * Objects.hashCode also passes.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Matches equals and hashCode methods that only call hashCode, equals or compareTo
 * and use no invokedynamic.
 */
class SimpleMethodFilter extends MatchingMethodVisitor {
  private final ArgPredicate<Object[]> argFilter = new SafeMethodNameFilter();

  SimpleMethodFilter() {
    this(null);
  }

  SimpleMethodFilter(MatchingMethodVisitor next) {
    super(next);
  }

  @Override
  public MethodVisitor forMethod(String methodKey) {
    super.forMethod(methodKey);

    // super.forMethod has just reset matches to true, so this test must come after it. For
    // example, "toString()Ljava/lang/String;" stops matching here.
    if (!("equals(Ljava/lang/Object;)Z".equals(methodKey) || "hashCode()I".equals(methodKey))) {
      matches = false;
    }

    return this;
  }

  @Override
  protected void checkEvent(Object... events) {
    if (!matches) return;

    // Once cleared, matches stays false until the next forMethod call.
    if (!argFilter.matches(events)) matches = false;
  }

  private static class SafeMethodNameFilter implements ArgPredicate<Object[]> {
    static final Set<String> SAFE_NAMES =
      new HashSet<>(Arrays.asList("hashCode", "equals", "compareTo"));

    public boolean matches(Object[] args) {
      if ("visitMethodInsn".equals(args[0])) {
        // A call to toString fails and a call to equals passes. Events other than calls and
        // invokedynamic always pass.
        return args.length == 3 && SAFE_NAMES.contains(args[2]);
      } else if ("visitInvokeDynamicInsn".equals(args[0])) {
        return false;
      }
      return true;
    }
  }

}
