/*
 * Conditionally prepares a custom log manager for a server launched through a modules jar. Only
 * when every check in shouldInstallLogManager passes does it go on. It then appends the
 * log-manager jar found under the server home to the bootstrap class path, along with a second
 * common jar if one is found. Next it adds the required packages to the system-packages property,
 * and it sets the log-manager property last. Nothing after the first jar lookup happens if that
 * jar is not found.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.JavassistNames;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

public class JBossLogManagerSetup {

    private static final String systemPackagesProperty =
        JavassistNames.dotJoin("jboss.modules", "system.pkgs");

    private static final String logManagerProperty =
        JavassistNames.dotJoin("java.util", "logging.manager");
    private static final String logManagerClassName =
        JavassistNames.dotJoin("org.jboss", "logmanager.LogManager");

    private static final String[] bytemanPackages = {
        JavassistNames.dotJoin("org.jboss", "byteman"),
        JavassistNames.dotJoin("org.jboss", "logmanager")
    };

    static void installLogManager(Instrumentation instrumentation, boolean enabled) {
        String jbossHome = System.getenv("JBOSS_HOME");
        if (!shouldInstallLogManager(jbossHome, enabled)) {
            return;
        }
        JarFile jbossLogManagerJar = findJar(jbossHome, "modules/system/layers/base/org/jboss/logmanager/main/", "jboss-logmanager");
        if (jbossLogManagerJar == null) {
            return;
        }
        instrumentation.appendToBootstrapClassLoaderSearch(jbossLogManagerJar);
        JarFile wildflyCommonJar = findJar(jbossHome, "modules/system/layers/base/org/wildfly/common/main/", "wildfly-common");
        if (wildflyCommonJar != null) {
            instrumentation.appendToBootstrapClassLoaderSearch(wildflyCommonJar);
        }

        addSystemPackages();

        System.setProperty(logManagerProperty, logManagerClassName);
    }

    /**
     * Opens the first listed file whose name contains both the name part and ".jar"; for example,
     * part "abc" matches "abc-1.0.jar". listFiles gives no fixed order, so with several matches
     * any one may be chosen. Returns null for a missing or empty directory, no match, or an open
     * failure.
     */
    private static JarFile findJar(String jbossHome, String path, String jarNamePart) {
        File[] jars = new File(new File(jbossHome), path).listFiles();
        if (jars == null || jars.length == 0) {
            return null;
        }

        for (File jar : jars) {
            if (containsAll(jar.getName(), jarNamePart, ".jar") &&
                    jar.exists() && jar.isFile()) {
                try {
                    return new JarFile(jar.getAbsolutePath());
                } catch (IOException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    private static boolean containsAll(String input, String... needles) {
        for (String needle : needles) {
            if (!input.contains(needle)) {
                return false;
            }
        }

        return true;
    }

    /**
     * All five checks must pass. The vendor must match a substring, and logging must be enabled
     * with a non-empty home. The first dot-separated part of the specification version must be
     * below 9, so "1.8" gives 1 and passes while "11" fails. The launch command must name the
     * modules jar, and no log-manager property may be set yet.
     */
    private static boolean shouldInstallLogManager(String jbossHome, boolean logToFile) {
        if (!System.getProperty("java.vendor").contains("Azul")) {
            return false;
        }
        if (!logToFile || jbossHome == null || jbossHome.isEmpty()) {
            return false;
        }
        if (Integer.parseInt(System.getProperty("java.specification.version").split("[.]")[0], 10) >= 9) {
            return false;
        }
        if (!System.getProperty("sun.java.command").contains("jboss-modules.jar")) {
            return false;
        }
        if (null != System.getProperty(logManagerProperty)) {
            return false;
        }
        return true;
    }

    /**
     * Merges the required packages into the comma-separated property, keeping existing entries in
     * order and appending only missing ones. It writes the property only when something was added.
     * Example: "a.b" becomes "a.b," followed by both required packages, and an empty value becomes
     * just those two.
     */
    private static void addSystemPackages() {
        String maybeEmpty = System.getProperty(systemPackagesProperty, "");

        List<String> packages;
        boolean changed = false;

        if (maybeEmpty.isEmpty()) {
            packages = Arrays.asList(bytemanPackages.clone());
            changed = true;
        } else {
            // Copied into an ArrayList because the list from Arrays.asList cannot grow.
            packages = new ArrayList<String>(Arrays.asList(maybeEmpty.split(",")));

            for (String requiredPackage : bytemanPackages) {
                if (!packages.contains(requiredPackage)) {
                    changed = true;
                    packages.add(requiredPackage);
                }
            }
        }

        if (changed) {
            // build joined string
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < packages.size(); i++) {
                if (i != 0) {
                    sb.append(',');
                }
                sb.append(packages.get(i));
            }

            System.setProperty(systemPackagesProperty, sb.toString());
        }
    }

}
