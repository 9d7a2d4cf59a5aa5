package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl;

/**
 * Supported application servers.
 * 
 * @see ServerTypeDetector
 */
public enum ServerType {
  /**
   * Google AppEngine Java Application
   */
  GAE(false, "Google AppEngine"),
  /**
   * Geronimo Application Server
   */
  GERONIMO(false, "Geronimo"),
  /**
   * GlassFish Application Server
   */
  GLASSFISH(true, "GlassFish"),
  /**
   * JBoss Application Server.
   */
  JBOSS(false, "JBoss"),
  /**
   * WildFly Application Server.
   */
  WILDFLY(false, "WildFly"),
  /**
   * Jetty Application Server.
   */
  JETTY(false, "Jetty"),
  /**
   * Oracle OC4J
   */
  OC4J(false, "OC4J"),
  /**
   * (Caucho) Resin Server.
   */
  RESIN(false, "Resin"),
  /**
   * Apache Tomcat
   */
  TOMCAT(false, "Tomcat"),

  /**
   * TomEE Application Server.
   */
  TOMEE(false, "TomEE"),
  /**
   * Virgo Server.
   */
  VIRGO(false, "Virgo"),

  /**
   * IBM Websphere Server.
   */
  WAS(true, "WebSphere"),
  /**
   * IBM Liberty Server
   */
  WLP(true, "WLP"),

  /**
   * BEA/Oracle Weblogic Server.
   */
  WEBLOGIC(true, "WebLogic"),
  
  /** An enum "alias" for an unknown server type. */
  UNKNOWN(false, "Unknown");

  /**
   * True for GlassFish, WebSphere, WLP and WebLogic, set in the constant list above.
   */
  private final boolean domainBased;
  
  private final String displayName;
  
  ServerType(boolean domainBased, String displayName) {
    this.domainBased = domainBased;
    this.displayName = displayName;
  }
  
  /**
   * Used by ContainerInfo.toString, e.g. "Tomcat 8.5.1".
   */
  public String getDisplayName() {
    return displayName;
  }
}
