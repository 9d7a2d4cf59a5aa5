package com.talnolio.xrebel;

/**
 * A matching visitor that holds predicates for the visited events.
 */
public abstract class FilteredMethodVisitor extends MatchingMethodVisitor {
  /**
   * Raw predicates, so subclasses can test any event argument without casts.
   */
  protected final ArgPredicate[] filters;

  protected FilteredMethodVisitor(MatchingMethodVisitor next, ArgPredicate... filters) {
    super(next);
    this.filters = filters;
  }

}
