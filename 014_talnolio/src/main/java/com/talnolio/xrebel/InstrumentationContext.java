/*
 * Carries the settings the tracing visitors read: the class whose static push and pop are called,
 * the tracer type named in their descriptors and in logLineNumber calls, the line-number switch, a
 * logger and a per-class method filter. The nested Builder collects these with chained setters,
 * and build() hands them to the constructor as they are, with the filter map passed by reference.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.traces.MethodInfoRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InstrumentationContext {
	public final MethodInfoRegistry traceRegistry = MethodInfoRegistry.getInstance();
	public final String tracerOwner;
	public final String tracerType;
	public final boolean logLineNumbers;
	public final Logger logger;
	/**
	 * Keyed by dotted class name; a class with an entry has only the methods it lists, by bare
	 * name or by name plus descriptor, instrumented.
	 */
	public final Map<String, Set<String>> methodFilter;

	public InstrumentationContext(String tracerOwner, String tracerType, boolean logLineNumbers, Logger logger, Map<String, Set<String>> methodFilter) {
		this.tracerOwner = tracerOwner;
		this.tracerType = tracerType;
		this.logLineNumbers = logLineNumbers;
		this.logger = logger;
		this.methodFilter = methodFilter;
	}

	final static class Builder {
		private String tracerOwner;
		private String tracerType;
		private boolean logLineNumbers;
		private Logger logger;
		/**
		 * Starts empty, so an unset filter restricts no class; unset strings and the logger stay
		 * null.
		 */
		private Map<String, Set<String>> methodFilter = new HashMap<String, Set<String>>(2);


		private Builder() {
		}

		//@formatter:off
		public static Builder create() { return new Builder(); }
	   //@formatter:on

		public Builder setTracerOwner(final String tracerOwner) {
			this.tracerOwner = tracerOwner;
			return this;
		}

		public Builder setTracerType(final String tracerType) {
			this.tracerType = tracerType;
			return this;
		}

		public Builder setLogLineNumbers(final boolean logLineNumbers) {
			this.logLineNumbers = logLineNumbers;
			return this;
		}

		public Builder setLogger(final Logger logger) {
			this.logger = logger;
			return this;
		}

		public Builder setMethodFilter(final Map<String, Set<String>> classFilter) {
			this.methodFilter = classFilter;
			return this;
		}

		public InstrumentationContext build() {
			return new InstrumentationContext(tracerOwner, tracerType, logLineNumbers, logger, methodFilter);
		}
	}
}
