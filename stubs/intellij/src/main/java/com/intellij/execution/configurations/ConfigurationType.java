// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.configurations;

public interface ConfigurationType {
    String getDisplayName();
    String getId();
}
