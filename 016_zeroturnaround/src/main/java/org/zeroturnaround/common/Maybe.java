package org.zeroturnaround.common;

import java.util.NoSuchElementException;
import java.util.function.Supplier;

/**
 * A value that may be absent.
 */
public final class Maybe<T> {

  /**
   * One shared empty instance; the unchecked cast in none is harmless because it holds no value of
   * any type.
   */
  private static final Maybe<Object> NONE = new Maybe<Object>(null, false);

  private final T value;
  private final boolean defined;

  private Maybe(T value, boolean defined) {
    this.value = value;
    this.defined = defined;
  }

  public static <T> Maybe<T> some(T value) {
    // A null value still counts as defined, and get then returns null.
    return new Maybe<T>(value, true);
  }

  @SuppressWarnings("unchecked")
  public static <T> Maybe<T> none() {
    return (Maybe<T>) NONE;
  }

  public boolean isDefined() {
    return defined;
  }

  /**
   * @throws NoSuchElementException when there is no value
   */
  public T get() {
    if (!defined) {
      throw new NoSuchElementException("Maybe.none has no value");
    }
    return value;
  }

  /**
   * This one when it has a value, otherwise the one the alternative supplies.
   */
  public Maybe<T> orElse(Supplier<Maybe<T>> alternative) {
    return defined ? this : alternative.get();
  }

  @Override
  public String toString() {
    return defined ? "Maybe.some(" + value + ")" : "Maybe.none";
  }
}
