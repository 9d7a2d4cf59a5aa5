// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.externalSystem.model.settings;

import java.util.ArrayList;
import java.util.List;

public class ExternalSystemExecutionSettings {
    private final List<String> arguments = new ArrayList<>();
    public ExternalSystemExecutionSettings withArguments(List<String> arguments) { this.arguments.addAll(arguments); return this; }
    public List<String> getArguments() { return arguments; }
}
