// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.icons;

import com.intellij.openapi.util.IconLoader;
import javax.swing.Icon;

/** Blank placeholders for the platform icons the plug-in shows. */
public class AllIcons {
    public static final class Actions {
        public static final Icon Help = IconLoader.getIcon("/actions/help.svg", AllIcons.class);
    }
    public static final class General {
        public static final Icon Add = IconLoader.getIcon("/general/add.svg", AllIcons.class);
        public static final Icon Balloon = IconLoader.getIcon("/general/balloon.svg", AllIcons.class);
        public static final Icon Settings = IconLoader.getIcon("/general/settings.svg", AllIcons.class);
    }
    public static final class Nodes {
        public static final Icon Module = IconLoader.getIcon("/nodes/Module.svg", AllIcons.class);
    }
    public static final class Webreferences {
        public static final Icon Server = IconLoader.getIcon("/webreferences/server.svg", AllIcons.class);
    }
}
