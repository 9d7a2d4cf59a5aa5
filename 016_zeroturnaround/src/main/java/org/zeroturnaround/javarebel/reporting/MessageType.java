package org.zeroturnaround.javarebel.reporting;

/** Kinds of usage report events that the IDE client sends; the name is the event name. */
public enum MessageType {
  /**
   * Constant names are sent as event names, so renaming one changes the reported event.
   */
  IdeRebelXmlConfig,
  IdeRebelXmlRestore,
  IdeLicensingConnectivity,
  IntellijAutoCompile,
  BrokerIdeConnected,
  BrokerIdeDisconnected,
  IdeNpsRating
}
