// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) { super(message); }
    /**
     * The title is dropped.
     */
    public ConfigurationException(String message, String title) { super(message); }
}
