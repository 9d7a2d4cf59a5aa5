/*
 * Lists the plugins with their configuration name, whether each is enabled by default, whether
 * configuration can disable it, and its sub-types. Three constructors chain into the full one,
 * filling in true for any flag not given. Java forbids an enum constant from naming a later
 * constant in its arguments, so every sub-type is declared above its parent. Examples are the
 * JDBC_* constants before JDBC and HTTP_ASYNC_CLIENT before HTTP_CORE. XRebelPlugin copies each
 * sub-type into its own metadata entry.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.VmInfo;

/**
 * Types of plugins that can be enabled or disabled, or have some hierarchies depending on each other.
 */
public enum XRebelPluginType {
  /**
   * Constants given only a name are enabled by default and can be disabled by configuration.
   */
  ASYNC                   ("async"),
  CASSANDRA               ("cassandra"),
  COUCHBASE               ("couchbase"),
  DETECT_FRAMEWORK        ("detect_framework"),
  LOGBOOK                 ("logs"),
  DYNAMODB                ("dynamodb"),
  EQUINOX                 ("equinox"),
  EXCEPTIONS              ("exceptions"),
  FELIX                   ("felix"),
  HBASE                   ("hbase"),

  JDBC_NEO4J              ("jdbc.neo4j"),
  JDBC_CASSANDRA          ("jdbc.cassandra"),
  JDBC_PHOENIX            ("jdbc.phoenix"),
  JDBC_SQL                ("jdbc.sql"),
  /**
   * JDBC carries four sub-types, so its plugin reports five metadata entries: its own plus one for
   * each sub-type.
   */
  JDBC                    ("jdbc", JDBC_NEO4J, JDBC_CASSANDRA, JDBC_PHOENIX, JDBC_SQL),

  JMS                     ("jms"),
  GRIZZLY                 ("grizzly"),
  /**
   * Enabled by default unless VmInfo.IS_IBM_VM is true; it can still be disabled by configuration
   * either way.
   */
  JDK_PATCHES             ("jdk_patches", !VmInfo.IS_IBM_VM),
  JBOSS                   ("jboss"),

  HTTP_URL_CONNECTION     ("http.HttpURLConnection"),
  HTTP_CLIENT3            ("http.HttpClient3"),
  HTTP_ASYNC_CLIENT       ("http.HttpAsyncClient"),
  HTTP_CORE               ("http.HttpCore", HTTP_ASYNC_CLIENT),

  MONGODB                 ("mongodb"),
  MONGODB3                ("mongodb3"),
  ORM                     ("orm"),
  QUARTZ                  ("quartz"),
  RABBITMQ_SPRING         ("rabbitmq.spring"),
  RABBITMQ                ("rabbitmq", RABBITMQ_SPRING),
  REDIS                   ("redis"),
  REMOTE_EVENTS           ("remote_events"),
  RESIN                   ("resin"),
  RMI                     ("rmi"),
  SCHEDULER               ("scheduler"),
  SESSION                 ("session"),
  SPRINGLOADED            ("springloaded"),
  TRACES                  ("traces"),
  GRAILS                  ("grails"),
  BUGSNAG                 ("bugsnag"),

  // always enabled, cannot be disabled by configuration
  CLASSLOADER_INTEGRATION ("classloader-integration", true, false),
  /**
   * GRIZZLY is both a top-level constant and a sub-type here, so it appears in
   * request-integration's sub-plugin list too.
   */
  REQUEST_INTEGRATION     ("request-integration", true, false, GRIZZLY),
  HTTP                    ("http", true, false),
  WEBUI                   ("webui", true, false);

  /**
   * Name used in configuration and in XRebelPluginMetadata.toString output.
   */
  public final String pluginName;
  public final boolean isEnabledByDefault;
  public final boolean canBeDisabledByConfiguration;
  /**
   * The varargs array is empty, never null, for constants that list no sub-types.
   */
  public final XRebelPluginType[] subTypes;

  /**
   * Name-only form: enabled by default and disablable.
   */
  XRebelPluginType(final String moduleDisplayName, final XRebelPluginType... subTypes) {
    this(moduleDisplayName, true, subTypes);
  }

  /**
   * Keeps the plugin disablable by configuration.
   */
  XRebelPluginType(final String moduleDisplayName, final boolean isEnabledByDefault, final XRebelPluginType... subTypes) {
    this(moduleDisplayName, isEnabledByDefault, true, subTypes);
  }

  XRebelPluginType(final String pluginName, final boolean isEnabledByDefault, final boolean canBeDisabledByConfiguration, final XRebelPluginType... subTypes) {
    this.pluginName = pluginName;
    this.isEnabledByDefault = isEnabledByDefault;
    this.canBeDisabledByConfiguration = canBeDisabledByConfiguration;
    this.subTypes = subTypes;
  }

}
