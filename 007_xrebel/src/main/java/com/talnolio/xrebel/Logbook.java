/*
 * Records log statements into the collector of the current primary context. collect looks up or
 * lazily creates a LogEntryCollector, stores entries up to the configured limit and counts the
 * rest as dropped. createEntry picks either text or a dumped object map and attaches method info
 * when a provider is injected. Construction also publishes the instance statically.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.LazyInitializeCollector;
import com.talnolio.xrebel.sdk.protocol.LogEntryData;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.util.Ref;

@Singleton
public class Logbook {

	private final static Logger log = LoggerFactory.getLogger("XrLogbook");

	private final RebelConfiguration configuration;

	private final ObjectDumper valueSerializer;

	private MethodInfoProvider methodInfoProvider;

	private final LogEntryCollectorRef collectorRef = new LogEntryCollectorRef();

	/**
	 * Last constructed instance; null until the injector creates one.
	 */
	private static Logbook inst;

	@Inject
	public Logbook(RebelConfiguration configuration) {
		this.configuration = configuration;
		this.valueSerializer = new ObjectDumper(configuration);
		inst = this;
	}

	public static Logbook getInstance() {
		return inst;
	}

	/**
	 * Optional injection: without a provider, entries carry no source context.
	 */
	@Inject(optional = true)
	public void setMethodInfoProvider(MethodInfoProvider methodInfoProvider) {
		this.methodInfoProvider = methodInfoProvider;
	}

	@SuppressWarnings("unchecked")
	public void collect(LogEntryData.LogLevel kind, Object name, Object value) {
		try {
			CollectorContext ctx = CurrentSinks.getPrimaryContext();
			if (ctx == null) {
				return;
			}
			LogEntryCollector collector = (LogEntryCollector) ctx.getCollector(LogEntry.class, new LazyInitializeCollector<LogEntry>(collectorRef::create));

			// With logEntryLimit 100, entries 1 to 100 are stored and the 101st only increments
			// the dropped count.
			if (collector.count() < configuration.logEntryLimit) {
				collector.addEntry(createEntry(kind, name, value));
			} else {
				collector.incrementDropped();
			}
		} catch (Exception e) {
			log.warn("Unable to collect log statement", e);
		}
	}

	private LogEntry createEntry(LogEntryData.LogLevel kind, Object name, Object value) {
		MethodInfo methodInfo = null;
		if (methodInfoProvider != null) {
			methodInfo = methodInfoProvider.getMethodInfo();
		}

		// A non-null name wins and value is discarded. Otherwise the value is dumped to a map when
		// dumping is enabled and shouldSerialize agrees, and stored as truncated text if not.
		if (name != null) {
			return new LogEntry(methodInfo, StringTruncator.truncate(name, configuration.maxStringLength), null, kind);
		} else {
			if (configuration.dumpObjectValues && shouldSerialize(value)) {
				return new LogEntry(methodInfo, null, valueSerializer.toMap(value), kind);
			}
			return new LogEntry(methodInfo, StringTruncator.truncate(value, configuration.maxStringLength), null, kind);
		}
	}

	private boolean shouldSerialize(Object value) {
		if (value == null) {
			// null values are not serialized
			return false;
		}
		if (ObjectDumper.isJdkClass(value) && !ObjectDumper.isCollectionOrMap(value)) {
			// JDK values other than collections and maps are not serialized
			return false;
		}

		return true;
	}

	/**
	 * Factory for the lazily created collector; get builds a fresh collector on every call instead
	 * of returning a cached one.
	 */
	private static final class LogEntryCollectorRef implements Ref {

		public Collector<LogEntry> create() {
			return new LogEntryCollector();
		}

		@Override
		public boolean isInitialized() {
			return true;
		}

		@Override
		public Object get() {
			return create();
		}
	}
}
