/*
 * Formats the running IDE's build as major.minor from its first two components, or returns the
 * baseline version if that throws.
 */
package com.talnolio.javarebel.idea.plugin.version;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.util.BuildNumber;

public class BuildNumberUtils17 implements BuildNumberUtils {

    public String getBuildNumber() {
        BuildNumber build = ApplicationInfo.getInstance().getBuild();
        try {
            int[] components = build.getComponents();
            // For components 173, 4567, 1 this yields 173.4567, and later components are dropped.
            return String.format("%d.%d", components[0], components[1]);
        } catch (Exception e) {
            return String.valueOf(build.getBaselineVersion());
        }
    }
}
