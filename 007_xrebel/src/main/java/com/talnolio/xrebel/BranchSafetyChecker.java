/*
 * Flags methods whose bytecode has no method call, invokedynamic or jump, since each of the three
 * filters rejects one of those event names.
 */
package com.talnolio.xrebel;

class BranchSafetyChecker extends FilteredMethodVisitor {

  BranchSafetyChecker() {
    this(null);
  }

  BranchSafetyChecker(MatchingMethodVisitor next) {
    super(
      next,
      ArgPredicate.NotPredicate.not(ArgPredicate.EqualsPredicate.of("visitMethodInsn")),
      ArgPredicate.NotPredicate.not(ArgPredicate.EqualsPredicate.of("visitInvokeDynamicInsn")),
      ArgPredicate.NotPredicate.not(ArgPredicate.EqualsPredicate.of("visitJumpInsn"))
    );
  }

  @Override
  protected void checkEvent(Object... args) {
    // Once one event fails a filter, later events are skipped until forMethod resets matches.
    if (!matches) return;

    for (ArgPredicate filter : filters) {
      if (!filter.matches(args[0])) {
        matches = false;
        break;
      }
    }
  }

}
