// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.application;

import com.intellij.openapi.util.BuildNumber;

public abstract class ApplicationInfo {
    private static ApplicationInfo instance;

    public static synchronized ApplicationInfo getInstance() {
        if (instance == null) {
            instance = new ApplicationInfo() {
                // Build and versions come from system properties with fixed defaults, not from the
                // running IDE.
                @Override public BuildNumber getBuild() { return BuildNumber.fromString(System.getProperty("idea.stand-in.build", "IU-243.21565.193")); }
                @Override public String getMajorVersion() { return System.getProperty("idea.stand-in.major", "2024"); }
                @Override public String getMinorVersion() { return System.getProperty("idea.stand-in.minor", "3"); }
                @Override public String getVersionName() { return "IntelliJ IDEA"; }
            };
        }
        return instance;
    }

    public abstract BuildNumber getBuild();
    public abstract String getMajorVersion();
    public abstract String getMinorVersion();
    public abstract String getVersionName();
}
