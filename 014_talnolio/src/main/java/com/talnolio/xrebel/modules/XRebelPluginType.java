/*
 * Lists the plugins with their configuration name, whether each is enabled by default, whether
 * configuration may disable it, and its nested sub-plugins. Three chained constructors fill in
 * defaults: a name alone means enabled and disableable, and omitted subtypes give an empty array
 * rather than null. Sub-plugins are declared before the constant that lists them, because an enum
 * constant cannot refer to one declared later in its own arguments.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.FeatureFlags;

public enum XRebelPluginType {
  ASYNC_COMPLETABLE_FUTURE("async.completable_future"),
  /**
   * Hierarchy comes from subTypes, not from the names: HTTP_ASYNC_CLIENT's "http.HttpAsyncClient"
   * is a child of "http.HttpCore" although neither name is a prefix of the other.
   */
  ASYNC("async", ASYNC_COMPLETABLE_FUTURE),
  CASSANDRA("cassandra"),
  COUCHBASE("couchbase"),
  CUSTOM_PROFILING("custom_profiling"),
  DETECT_FRAMEWORK("detect_framework"),
  /**
   * The constant name and pluginName differ here; pluginName carries the string "logs".
   */
  LOGBOOK("logs"),
  LICENSING("licensing"),
  DYNAMODB("dynamodb"),
  EQUINOX("equinox"),
  EXCEPTIONS("exceptions"),
  FELIX("felix"),
  GLASSFISH("glassfish"),
  HBASE("hbase"),
  JDBC_NEO4J("jdbc.neo4j"),
  JDBC_CASSANDRA("jdbc.cassandra"),
  JDBC_PHOENIX("jdbc.phoenix"),
  JDBC_SQL("jdbc.sql"),
  JDBC("jdbc", JDBC_NEO4J, JDBC_CASSANDRA, JDBC_PHOENIX, JDBC_SQL),
  JDK_PATCHES("jdk_patches"),
  JMS("jms"),
  GRIZZLY("grizzly"),
  JBOSS("jboss"),
  HTTP_URL_CONNECTION("http.HttpURLConnection"),
  HTTP_CLIENT3("http.HttpClient3"),
  HTTP_ASYNC_CLIENT("http.HttpAsyncClient"),
  HTTP_CORE("http.HttpCore", HTTP_ASYNC_CLIENT),
  MONGODB("mongodb"),
  MONGODB3("mongodb3"),
  ORM("orm"),
  QUARTZ("quartz"),
  RABBITMQ_SPRING("rabbitmq.spring"),
  RABBITMQ("rabbitmq", RABBITMQ_SPRING),
  REDIS("redis"),
  REMOTE_EVENTS("remote_events"),
  RESIN("resin"),
  /**
   * Enabled by default except on IBM and OpenJ9 VMs; the flag is read once, when the enum class
   * initializes.
   */
  RESOURCEBUNDLE("resourcebundle", !FeatureFlags.ibmOrOpenJ9),
  RMI("rmi"),
  SCHEDULER("scheduler"),
  SESSION("session"),
  SPRINGLOADED("springloaded"),
  GRAILS("grails"),
  BUGSNAG("bugsnag"),
  REPORTING("reporting"),

  AUTOUPDATE("autoupdate"),
  /**
   * The constants from CLI to WEBUI use the three-argument form: enabled by default and not
   * disableable by configuration.
   */
  CLI("cli", true, false),
  CLASSLOADER_INTEGRATION("classloader-integration", true, false),
  /**
   * Along with those flags, GRIZZLY is listed as a subtype, which is why GRIZZLY is declared
   * earlier.
   */
  REQUEST_INTEGRATION("request-integration", true, false, GRIZZLY),
  TRACES("traces", true, false),
  HTTP("http", true, false),
  WEBUI("webui", true, false);

  public final String pluginName;
  public final boolean isEnabledByDefault;
  public final boolean canBeDisabledByConfiguration;
  public final XRebelPluginType[] subTypes;

  XRebelPluginType(String pluginName, XRebelPluginType... subTypes) {
    // A call with a name and enum values, such as ASYNC, lands here and gets the default of
    // enabled.
    this(pluginName, true, subTypes);
  }

  XRebelPluginType(String pluginName,
                   boolean isEnabledByDefault,
                   XRebelPluginType... subTypes) {
    // With a boolean but no second one, as RESOURCEBUNDLE, configuration may still disable the
    // plugin.
    this(pluginName, isEnabledByDefault, true, subTypes);
  }

  XRebelPluginType(String pluginName,
                   boolean isEnabledByDefault,
                   boolean canBeDisabledByConfiguration,
                   XRebelPluginType... subTypes) {
    this.pluginName = pluginName;
    this.isEnabledByDefault = isEnabledByDefault;
    this.canBeDisabledByConfiguration = canBeDisabledByConfiguration;
    this.subTypes = subTypes;
  }
}
