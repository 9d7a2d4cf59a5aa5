package com.talnolio.xrebel.util.tuple;

/**
 * Two values held together.
 */
public final class Pair<L, R> {

  public final L left;
  public final R right;

  public Pair(L left, R right) {
    this.left = left;
    this.right = right;
  }

  /**
   * Same as the constructor, with the type arguments inferred from the values.
   */
  public static <L, R> Pair<L, R> of(L left, R right) {
    return new Pair<L, R>(left, right);
  }
}
