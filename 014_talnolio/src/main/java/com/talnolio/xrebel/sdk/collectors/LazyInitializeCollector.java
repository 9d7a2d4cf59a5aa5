/*
 * Builds a collector on the first get by calling the supplier, then caches it. If the supplier
 * throws, the failure is logged, get returns null and the next get tries again.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.util.concurrent.Callable;

public class LazyInitializeCollector<T> {
	private static final Logger log = LoggerFactory.getLogger("LazyInit");

	private Callable<Collector<T>> supplier;
	private Collector<T> collector;

	public LazyInitializeCollector(Callable<Collector<T>> supplier) {
		this.supplier = supplier;
	}

	public Collector<T> get() {
		if (collector == null) {
			lazyInitialize();
		}
		return collector;
	}

	private void lazyInitialize() {
		try {
			collector = supplier.call();
		} catch (Exception e) {
			log.info("Failed to get collector", e);
		}
	}
}
