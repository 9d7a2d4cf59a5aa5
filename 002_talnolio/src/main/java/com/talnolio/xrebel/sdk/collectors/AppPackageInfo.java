package com.talnolio.xrebel.sdk.collectors;

/**
 * Holds a class that likely belongs to the application.
 */
public class AppPackageInfo {
    /**
     * Only a hint; callers must not assume the class really is an application class.
     */
    public final Class<?> likelyAppClass;

    public AppPackageInfo(Class<?> likelyAppClass) {
        this.likelyAppClass = likelyAppClass;
    }

    public static AppPackageInfo fromClass(Class<?> likelyAppClass) {
        return new AppPackageInfo(likelyAppClass);
    }
}
