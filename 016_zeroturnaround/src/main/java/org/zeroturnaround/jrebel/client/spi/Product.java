package org.zeroturnaround.jrebel.client.spi;

/**
 * The IDE product a client runs in.
 */
public enum Product {
  /**
   * Only two products here; RebelXml has its own Product enum that also has NETBEANS.
   */
  INTELLIJ,
  ECLIPSE
}
