package com.talnolio.xrebel.util.tuple;

/**
 * Three values held together.
 */
public final class Triple<L, M, R> {

  public final L left;
  public final M middle;
  public final R right;

  public Triple(L left, M middle, R right) {
    this.left = left;
    this.middle = middle;
    this.right = right;
  }

  /**
   * Same as the constructor, with the type arguments inferred from the three values.
   */
  public static <L, M, R> Triple<L, M, R> of(L left, M middle, R right) {
    return new Triple<L, M, R>(left, middle, right);
  }
}
