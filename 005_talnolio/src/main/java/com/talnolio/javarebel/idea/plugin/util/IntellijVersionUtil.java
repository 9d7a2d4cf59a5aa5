/*
 * Holds the running IDE build number, read once and cached, and compares it against build strings.
 * It also exposes a shared BuildNumberUtils instance and a build constant for comparisons.
 */
package com.talnolio.javarebel.idea.plugin.util;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.util.BuildNumber;
import com.talnolio.javarebel.idea.plugin.deprecation.NeededUntil;
import com.talnolio.javarebel.idea.plugin.deprecation.TestedIntelliJVersions;
import com.talnolio.javarebel.idea.plugin.version.BuildNumberUtils;
import com.talnolio.javarebel.idea.plugin.version.BuildNumberUtils17;

import java.util.concurrent.atomic.AtomicReference;

import org.zeroturnaround.jrebel.client.logger.Log;

public class IntellijVersionUtil {
    public static final Log log = Log.getInstance(IntellijVersionUtil.class);

    @NeededUntil(version = TestedIntelliJVersions.IJ_2023_1)
    public static final String VERSION_23_2 = "232.0.0";

    private static final AtomicReference<BuildNumber> buildNumber = new AtomicReference<>();
    private static final BuildNumberUtils buildNumberUtils = new BuildNumberUtils17();

    private static BuildNumber getBuildNumber() {
        // If two threads race here, compareAndSet keeps the first value stored and both return it.
        if (buildNumber.get() == null) {
            BuildNumber build = ApplicationInfo.getInstance().getBuild();
            buildNumber.compareAndSet(null, build);
        }
        return buildNumber.get();
    }

    public static BuildNumberUtils getBuildNumberUtils() {
        return buildNumberUtils;
    }
    
    /**
     * Returns true when the running build is the same as the given build or later, since equality
     * counts too. A string that BuildNumber cannot parse is logged and gives false.
     */
    public static boolean isNewerThan(String buildNumber) {
        BuildNumber build = BuildNumber.fromString(buildNumber);
        if (build == null) {
            log.error("Failed to parse build number {}", buildNumber);
            return false;
        }

        return getBuildNumber().compareTo(build) >= 0;
    }
}
