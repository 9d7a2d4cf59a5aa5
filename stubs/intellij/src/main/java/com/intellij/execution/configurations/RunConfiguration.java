// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public interface RunConfiguration extends RunProfile, Cloneable {
    Project getProject();
    ConfigurationType getType();
    ConfigurationFactory getFactory();
    void setName(String name);
}
