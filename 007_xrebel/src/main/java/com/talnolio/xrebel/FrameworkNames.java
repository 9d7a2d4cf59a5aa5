/*
 * Maps well-known class names of HTTP clients, async runtimes, logging libraries, web service
 * stacks and data access libraries to short framework labels such as http-ok or log-slf4j. The
 * static initializer fills one shared map through the register helpers once, when the class is
 * initialized. frameworkFor then looks a class name up against that map by prefix.
 */
package com.talnolio.xrebel;

import java.util.HashMap;
import java.util.Map;

/**
 * Framework detection from class names.
 */
public final class FrameworkNames {
  /**
   * Keys are the full class names built by JavassistNames.dotJoin from each package and class
   * pair. Several keys may share one label, as the three CXF entries do, and registering the same
   * key twice keeps the later label.
   */
  private static final Map<String, String> frameworkByClass = new HashMap<>();

  static {
    registerHttp();
    registerAsync();
    registerLogging();
    registerWebServices();
    registerData();
  }

  private static void registerHttp() {
    register("org.apache", "commons.httpclient.HttpClient", "http-httpclient3");
    register("org.apache", "http.impl.client.AbstractHttpClient", "http-httpclient4");
    register("org.apache", "http.impl.client.CloseableHttpClient", "http-httpclient4");
    register("org.apache", "http.impl.nio.client.CloseableHttpAsyncClient", "http-httpclient-async");
    register("okhttp3", "OkHttpClient", "http-ok");
    register("org", "asynchttpclient.DefaultAsyncHttpClient", "http-ning");
    register("io.netty", "handler.codec.http.HttpClientCodec", "http-netty");
  }

  private static void registerAsync() {
    register("javax.servlet", "AsyncContext", "async-servlet");
    register("akka.dispatch", "Futures", "async-akka");
    register("io.vertx", "core.AbstractVerticle", "async-vert.x");
    register("rx", "schedulers.Schedulers", "async-rxjava");
    register("scala", "concurrent.ExecutionContext", "async-scala");
  }

  private static void registerData() {
    register("org.jooq", "impl.DefaultDSLContext", "data-jooq");
    register("ch.epfl", "labos.iu.orm.queryll2.path.PathAnalysisFactory", "data-jinq");
    register("org.eclipse", "persistence.internal.descriptors.InstantiationPolicy", "data-eclipse");
    register("org.hibernate", "resource.transaction.spi.TransactionCoordinatorBuilder", "data-hibernate5");
    register("org.hibernate", "resource.transaction.TransactionCoordinatorBuilder", "data-hibernate5");
    register("org.apache.openjpa", "persistence.OpenJPAEntityManagerFactory", "data-openjpa");
    register("com.speedment", "runtime.core.Speedment", "data-speedment");
    register("com.speedment", "Speedment", "data-speedment");
  }

  private static void registerLogging() {
    register("org.apache", "log4j.LogManager", "log-log4j");
    register("org.apache", "logging.log4j.LogManager", "log-log4j2");
    register("org.apache", "commons.logging.LogFactory", "log-commons-logging");
    register("org", "slf4j.LoggerFactory", "log-slf4j");
    register("ch", "qos.logback.classic.Logger", "log-logback");
    register("ch", "qos.logback.access.AccessConstants", "log-logback-access");
    register("java", "util.logging.LogRecord", "log-util-logging");
  }

  private static void registerWebServices() {
    register("com.sun", "xml.ws.api.server.WSEndpoint", "jax-metro");
    register("org.apache", "cxf.wsdl.binding.WSDLBindingFactory", "jax-cxf");
    register("org.apache", "cxf.binding.WSDLBindingFactory", "jax-cxf");
    register("org.apache", "cxf.wsdl11.WSDLBindingFactory", "jax-cxf");
    register("org.apache", "axis2.engine.AxisConfigurator", "jax-axis2");
    register("org.jboss", "ws.common.configuration.ConfigHelper", "jax-jboss");
    register("com.ibm", "ws.webservices.engine.xmlsoap.SOAPElement", "jax-websphere");
  }

  private static void register(String packageName, String className, String framework) {
    frameworkByClass.put(JavassistNames.dotJoin(packageName, className), framework);
  }

  /**
   * Returns the label of a registered key that the given name starts with, or null for a null name
   * or when no key matches. Because the test is startsWith, a key also matches longer names that
   * begin with it, such as nested classes whose names continue with a $ suffix. The map is a
   * HashMap, so when more than one key is a prefix of the name, the label returned is whichever
   * entry the iteration reaches first.
   */
  public static String frameworkFor(String className) {
    if (className != null) {
      for (Map.Entry<String, String> entry : frameworkByClass.entrySet()) {
        if (className.startsWith(entry.getKey())) {
          return entry.getValue();
        }
      }
    }
    return null;
  }
}
