// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.idea.maven.model;

import java.util.Collection;
import java.util.LinkedHashSet;

public class MavenExplicitProfiles {
    private final Collection<String> enabled = new LinkedHashSet<>();
    private final Collection<String> disabled = new LinkedHashSet<>();
    public Collection<String> getEnabledProfiles() { return enabled; }
    public Collection<String> getDisabledProfiles() { return disabled; }
}
