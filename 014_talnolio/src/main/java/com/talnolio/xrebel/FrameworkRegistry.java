/*
 * Maps fully qualified names of marker classes to framework symbols such as http-ok or log-slf4j;
 * the maps are filled once in the static initializer. Each name is registered as a prefix and a
 * remainder joined by JavassistNames.dotJoin. detectFramework returns the symbol of an entry whose
 * name the given class name starts with, unless that entry's exclusion prefix also matches.
 * Because the map is a HashMap, iteration order is not registration order, so when several keys
 * match, which one is returned first is not fixed.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.JavassistNames;

import java.util.HashMap;
import java.util.Map;

/**
 * A registry of various frameworks that are being detected with XRebel in the environment where it's being used.
 */
public final class FrameworkRegistry {

	/**
	 * Keys are joined class names; several keys may share one symbol, as the three CXF
	 * WSDLBindingFactory names all map to jax-cxf.
	 */
	private static final Map<String, String> frameworkByClass;
	/**
	 * Keyed by the same joined name as frameworkByClass; each value is a longer prefix whose
	 * matches are rejected for that entry.
	 */
	private static final Map<String, String> exclusionByClass;

	static {
		// Both maps are written only here, during class initialization, so every detectFramework
		// call sees the full registry.
		frameworkByClass = new HashMap<String, String>();
		exclusionByClass = new HashMap<String, String>();
		registerHttpClients();
		registerAsyncLibraries();
		registerLogLibraries();
		registerWebServiceLibraries();
		registerDataLibraries();
		registerMessagingLibraries();
	}

	private static void registerHttpClients() {
		// Matching is by prefix, so any class whose name starts with the joined name, including
		// one with a longer simple name, yields this symbol.
		register("com.talnolio.xrebel.bundled.org.apache", "commons.httpclient.HttpClient", "http-httpclient3");
		register("com.talnolio.xrebel.bundled.org.apache", "http.impl.client.AbstractHttpClient", "http-httpclient4");
		register("com.talnolio.xrebel.bundled.org.apache", "http.impl.client.CloseableHttpClient", "http-httpclient4");
		register("com.talnolio.xrebel.bundled.org.apache", "http.impl.nio.client.CloseableHttpAsyncClient", "http-httpclient-async");
		register("okhttp3", "OkHttpClient", "http-ok");
		register("org", "asynchttpclient.DefaultAsyncHttpClient", "http-ning");
		register("io.netty", "handler.codec.http.HttpClientCodec", "http-netty");
	}

	private static void registerAsyncLibraries() {
		register("akka.dispatch", "Futures", "async-akka");
		register("io.vertx", "core.AbstractVerticle", "async-vert.x");
		register("rx", "schedulers.Schedulers", "async-rxjava");
		register("scala", "concurrent.ExecutionContext", "async-scala");
		register("reactor", "core.scheduler.Schedulers", "async-reactor");
	}

	private static void registerDataLibraries() {
		register("org.jooq", "impl.DefaultDSLContext", "data-jooq");
		register("ch.epfl", "labos.iu.orm.queryll2.path.PathAnalysisFactory", "data-jinq");
		register("org.eclipse", "persistence.internal.descriptors.InstantiationPolicy", "data-eclipse");
		register("org.hibernate", "ogm.jpa.HibernateOgmPersistence", "data-hibernate-ogm");
		register("org.hibernate", "ogm.transaction.impl.OgmTransactionCoordinatorBuilderInitiator", "data-hibernate-ogm");
		register("org.hibernate", "resource.transaction.spi.TransactionCoordinatorBuilder", "data-hibernate5");
		register("org.hibernate", "resource.transaction.TransactionCoordinatorBuilder", "data-hibernate5");
		register("org.apache.openjpa", "persistence.OpenJPAEntityManagerFactory", "data-openjpa");
		register("com.speedment", "runtime.core.Speedment", "data-speedment");
		register("com.speedment", "Speedment", "data-speedment");
	}

	private static void registerLogLibraries() {
		register("com.talnolio.xrebel.bundled.org.apache", "log4j.LogManager", "log-log4j");
		register("com.talnolio.xrebel.bundled.org.apache", "logging.log4j.LogManager", "log-log4j2");
		register("com.talnolio.xrebel.bundled.org.apache", "commons.logging.LogFactory", "log-commons-logging");
		register("org", "slf4j.LoggerFactory", "log-slf4j");
		register("ch", "qos.logback.classic.Logger", "log-logback");
		register("ch", "qos.logback.access.AccessConstants", "log-logback-access");
		register("java", "util.logging.LogRecord", "log-util-logging");
	}

	private static void registerWebServiceLibraries() {
		register("com.sun", "xml.ws.api.server.WSEndpoint", "jax-metro");
		register("com.talnolio.xrebel.bundled.org.apache", "cxf.wsdl.binding.WSDLBindingFactory", "jax-cxf");
		register("com.talnolio.xrebel.bundled.org.apache", "cxf.binding.WSDLBindingFactory", "jax-cxf");
		register("com.talnolio.xrebel.bundled.org.apache", "cxf.wsdl11.WSDLBindingFactory", "jax-cxf");
		register("com.talnolio.xrebel.bundled.org.apache", "axis2.engine.AxisConfigurator", "jax-axis2");
		register("org.jboss", "ws.common.configuration.ConfigHelper", "jax-jboss");
		register("com.ibm", "ws.webservices.engine.xmlsoap.SOAPElement", "jax-websphere");
	}

	private static void registerMessagingLibraries() {
		register("org.apache.kafka", "common.config.AbstractConfig", "msg-kafka");
		register("org.elasticsearch", "common.logging.LoggerMessageFormat", "msg-elasticsearch-5");
		// ESLoggerFactory shares the ESLogger prefix and is excluded
		registerWithExclusion("org.elasticsearch", "common.logging.ESLogger", "common.logging.ESLoggerFactory", "msg-elasticsearch-2");
	}

	/**
	 * JavassistNames.dotJoin rebuilds the real name from the two parts, so shaded literals in this
	 * file still match unshaded application classes.
	 */
	private static void register(String prefix, String name, String symbol) {
		// HashMap.put keeps the last value, so registering the same joined name twice would keep
		// only the later symbol.
		frameworkByClass.put(JavassistNames.dotJoin(prefix, name), symbol);
	}

	private static void registerWithExclusion(String prefix, String name, String exclusion, String symbol) {
		register(prefix, name, symbol);
		// Example: a class named org.elasticsearch.common.logging.ESLoggerFactory starts with the
		// ESLogger key but also with this exclusion, so it is rejected, while
		// org.elasticsearch.common.logging.ESLogger itself returns msg-elasticsearch-2.
		exclusionByClass.put(JavassistNames.dotJoin(prefix, name), JavassistNames.dotJoin(prefix, exclusion));
	}

	public static String detectFramework(String className) {
		// Null input returns null at once; otherwise each call scans every registered entry
		// linearly.
		if (className == null) {
			return null;
		}
		for (Map.Entry<String, String> entry : frameworkByClass.entrySet()) {
			if (className.startsWith(entry.getKey())) {
				String exclusion = exclusionByClass.get(entry.getKey());
				// A match rejected by its exclusion does not end the search; the loop goes on, and
				// other entries may still match.
				if (exclusion == null || !className.startsWith(exclusion)) {
					return entry.getValue();
				}
			}
		}
		return null;
	}

}
