package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Function;
import com.talnolio.xrebel.bundled.com.google.common.base.Predicate;
import com.talnolio.xrebel.bundled.com.google.common.collect.FluentIterable;
import com.talnolio.xrebel.bundled.com.google.common.collect.Lists;

import java.util.List;

/**
 * A lazy chain of steps over a list of items: the steps run only when the pipeline is read with
 * {@link #toList()}, and again on each read.
 */
public final class RequestPipeline<T> {

  private final FluentIterable<T> items;

  private RequestPipeline(FluentIterable<T> items) {
    this.items = items;
  }

  public static <T> RequestPipeline<T> of(List<T> items) {
    // The list is not copied, so changes made to it before toList() show in the result.
    return new RequestPipeline<T>(FluentIterable.from(items));
  }

  public <R> RequestPipeline<R> transform(Function<? super T, R> function) {
    return new RequestPipeline<R>(items.transform(function));
  }

  public RequestPipeline<T> filter(Predicate<? super T> predicate) {
    return new RequestPipeline<T>(items.filter(predicate));
  }

  public List<T> toList() {
    // Every call runs all transforms and filters again and returns a new mutable ArrayList.
    return Lists.newArrayList(items);
  }
}
