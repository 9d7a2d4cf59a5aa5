// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.options;

import com.intellij.openapi.extensions.BaseExtensionPointName;
import java.util.Collection;

public interface Configurable extends UnnamedConfigurable {
    String getDisplayName();
    default String getHelpTopic() { return null; }

    interface Composite {
        Configurable[] getConfigurables();
    }

    interface WithEpDependencies {
        Collection<BaseExtensionPointName<?>> getDependencies();
    }
}
