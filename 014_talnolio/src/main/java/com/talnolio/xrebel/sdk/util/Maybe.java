/*
 * Optional-value type with two cases: Some holds a value and None holds nothing, throwing
 * IllegalStateException from get. The factories choose the case, and every combinator branches on
 * isDefined, calling fallback suppliers only for None and mappers only for Some.
 */
package com.talnolio.xrebel.sdk.util;

public abstract class Maybe<T> {
  
  @SuppressWarnings("unchecked")
  private final static None NONE = new None();
  
  public static final class Some<T> extends Maybe<T> {
    private final T value;

    /**
     * Some can hold null when built through some(null); only nullable maps null to None.
     */
    private Some(T value) {
      this.value = value;
    }

    @Override public boolean isDefined() {
      return true;
    }

    @Override public T get() {
      return this.value;
    }
  }

  private final static class None<T> extends Maybe<T> {
    @Override public boolean isDefined() {
      return false;
    }

    @Override public T get() {
      throw new IllegalStateException("Cannot get value from None");
    }
  }

  public static <T> Maybe<T> nullable(T value) {
    return value!=null?some(value):none();
  }

  public static <T> Maybe<T> some(T value) {
    return new Some<T>(value);
  }

  public static <T> None<T> none() {
    return (None<T>)NONE;
  }

  public Maybe<T> orElse(Maybe<T> value) {
    return isDefined()?this:value;
  }

  public Maybe<T> orElse(Function0<Maybe<T>> ctor) {
    return isDefined()?this:ctor.apply();
  }

  public T getOrElse(T value) {
    return isDefined()?get():value;
  }

  public T getOrElse(Function0<T> ctor) {
    return isDefined()?get():ctor.apply();
  }

  public <U> Maybe<U> map(Function1<T, U> mapper) {
    // A mapper returning null yields Some holding null, not None.
    return isDefined()?Maybe.<U>some(mapper.apply(get())):Maybe.<U>none();
  }

  public abstract boolean isDefined();
  public abstract T get();
}
