/*
 * Enumerates the agent's plugins, each with a configuration name, an enabled-by-default flag, a
 * flag for whether configuration may disable it, and child subtypes. The shorter constructors
 * chain to the full one, defaulting both flags to true, so a name-only constant is enabled by
 * default and can be switched off.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.FeatureFlags;

public enum XRebelPluginType {
  ASYNC("async"),
  CASSANDRA("cassandra"),
  COUCHBASE("couchbase"),
  DETECT_FRAMEWORK("detect_framework"),
  LOGBOOK("logs"),
  DYNAMODB("dynamodb"),
  EQUINOX("equinox"),
  EXCEPTIONS("exceptions"),
  FELIX("felix"),
  HBASE("hbase"),
  JDBC_NEO4J("jdbc.neo4j"),
  JDBC_CASSANDRA("jdbc.cassandra"),
  JDBC_PHOENIX("jdbc.phoenix"),
  JDBC_SQL("jdbc.sql"),
  /**
   * JDBC groups the four jdbc.* constants as its subtypes. Those constants must be declared above
   * it, because an enum constant can't be passed to a constructor before its own declaration.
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
  // Disabled by default on IBM VMs
  RESOURCEBUNDLE("resourcebundle", !FeatureFlags.ibmOrOpenJ9),
  RMI("rmi"),
  SCHEDULER("scheduler"),
  SESSION("session"),
  SPRINGLOADED("springloaded"),
  TRACES("traces"),
  GRAILS("grails"),
  BUGSNAG("bugsnag"),
  /**
   * Off by default, but configuration can still enable or disable it.
   */
  MEMORY("memory", false),

  /**
   * This and the next three constants are always enabled, and configuration can't disable them.
   * REQUEST_INTEGRATION also carries GRIZZLY as a subtype.
   */
  CLASSLOADER_INTEGRATION("classloader-integration", true, false),
  REQUEST_INTEGRATION("request-integration", true, false, GRIZZLY),
  HTTP("http", true, false),
  WEBUI("webui", true, false);

  public final String pluginName;

  public final boolean isEnabledByDefault;

  public final boolean canBeDisabledByConfiguration;

  /**
   * This is an empty array when a constant lists no subtypes, because it comes straight from the
   * varargs parameter.
   */
  public final XRebelPluginType[] subTypes;

  XRebelPluginType(String pluginName, XRebelPluginType... subTypes) {
    this(pluginName, true, subTypes);
  }

  XRebelPluginType(String pluginName, boolean isEnabledByDefault, XRebelPluginType... subTypes) {
    this(pluginName, isEnabledByDefault, true, subTypes);
  }

  XRebelPluginType(String pluginName, boolean isEnabledByDefault, boolean canBeDisabledByConfiguration, XRebelPluginType... subTypes) {
    this.pluginName = pluginName;
    this.isEnabledByDefault = isEnabledByDefault;
    this.canBeDisabledByConfiguration = canBeDisabledByConfiguration;
    this.subTypes = subTypes;
  }
}
