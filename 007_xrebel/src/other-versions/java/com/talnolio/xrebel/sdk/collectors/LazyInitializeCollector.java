/*
 * Creates a Collector on the first get() by calling the supplied Callable. If the Callable throws,
 * the error is logged, get() returns null, and the next get() tries again.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.util.concurrent.Callable;

public class LazyInitializeCollector<T> {
  private static final Logger log = LoggerFactory.getLogger( "LazyInit" );

  Callable<Collector<T>> supplier;
  Collector<T> collector;

  public LazyInitializeCollector(Callable<Collector<T>> supplier) {
    this.supplier = supplier;
  }

  public Collector<T> get() {
    if ( collector == null ) {
      lazyInitialize();
    }

    return collector;
  }

  private void lazyInitialize() {
    try {
      this.collector = supplier.call();
    } catch( Exception e ) {
      log.info( "Failed to get collector", e );
    }
  }
}
