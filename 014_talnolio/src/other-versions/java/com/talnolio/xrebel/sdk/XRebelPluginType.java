/*
 * Lists the plugins with their configuration name, whether they start enabled, whether
 * configuration may disable them, and their sub-plugins, which XRebelPlugin copies into its
 * metadata.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.util.VmInfo;

public enum XRebelPluginType {

  /**
   * Match on pluginName rather than the constant name, since the two can differ: LOGBOOK is named
   * "logs".
   */
  ASYNC("async"),
  CASSANDRA("cassandra"),
  COUCHBASE("couchbase"),
  CUSTOM_PROFILING("custom_profiling"),
  DETECT_FRAMEWORK("detect_framework"),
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
  /**
   * Sub-types must be declared above the constant that lists them, because an enum constant cannot
   * refer to one declared later.
   */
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
   * Enabled by default only when VmInfo reports the VM as neither IBM vendor nor JRockit.
   */
  RESOURCEBUNDLE("resourcebundle", !VmInfo.isVendorIBM && !VmInfo.jrockitVm),
  RMI("rmi"),
  SCHEDULER("scheduler"),
  SESSION("session"),
  SPRINGLOADED("springloaded"),
  GRAILS("grails"),
  BUGSNAG("bugsnag"),
  REPORTING("reporting"),
  AUTOUPDATE("autoupdate"),

  /**
   * These constants start enabled and cannot be disabled by configuration.
   */
  CLI("cli", true, false),
  CLASSLOADER_INTEGRATION("classloader-integration", true, false),
  REQUEST_INTEGRATION("request-integration", true, false, GRIZZLY),
  TRACES("traces", true, false),
  HTTP("http", true, false),
  WEBUI("webui", true, false);

  public final String pluginName;
  public final boolean isEnabledByDefault;
  public final boolean canBeDisabledByConfiguration;
  public final XRebelPluginType[] subTypes;

  /**
   * With no booleans given, a plugin is enabled and can be disabled. subTypes is an empty array
   * when none are listed.
   */
  XRebelPluginType(String pluginName, XRebelPluginType ... subTypes) {
    this(pluginName, true, subTypes);
  }
  
  XRebelPluginType(String pluginName, boolean isEnabledByDefault, XRebelPluginType ... subTypes) {
    this(pluginName, isEnabledByDefault, true, subTypes);
  }
  
  XRebelPluginType(String pluginName, boolean isEnabledByDefault, boolean canBeDisabledByConfiguration, XRebelPluginType ... subTypes) {
    this.pluginName = pluginName;
    this.isEnabledByDefault = isEnabledByDefault;
    this.canBeDisabledByConfiguration = canBeDisabledByConfiguration;
    this.subTypes = subTypes;
  }
}
