package com.talnolio.javarebel.idea.plugin;

/**
 * Keeps together all properties needed for this plugin.
 */
public interface JRebelIdeaProperties {
  String REBEL_BASE_XML_BACKUP = "rebel.ide.rebel_base_xml_backup";
  /**
   * Read with a default of true, so facet sync runs unless this property is explicitly set to
   * false.
   */
  String FACET_XML_SYNC = "rebel.ide.intellij.facet_xml_sync";
  /**
   * Suppress the hotswap dialog
   */
  String SUPPRESS_HOTSWAP_DIALOG = "rebel.ide.intellij.suppress_hotswap_dialog";
}
