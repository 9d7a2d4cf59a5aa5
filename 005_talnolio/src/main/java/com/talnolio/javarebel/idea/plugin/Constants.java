/*
 * Shared string constants: system property and configuration keys, the names of the two rebel XML
 * files, and the IDE and plugin identifiers used by the plugin.
 */
package com.talnolio.javarebel.idea.plugin;

public class Constants {
    public static final String USER_HOME = "user.home";
    public static final String REBEL_XML = "rebel.xml";
    public static final String REBEL_REMOTE_XML = "rebel-remote.xml";

    public static final String REBEL_INSTALLER_CUSTOMIZED_FOR = "rebel.installer.customized-for";
    public static final String IGNORE_IDEA_LICENSE_CHECK = "rebel.intellij.ignore.license";

    public static final String INTELLIJ_ID = "intellij";
    public static final String PLUGIN_ID = "JRebelPlugin";
}
