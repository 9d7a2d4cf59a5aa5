// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ide;

/**
 * Kept in memory only; unlike the platform's, these settings are not saved between runs.
 */
public class GeneralSettings {
    private static final GeneralSettings INSTANCE = new GeneralSettings();
    private boolean autoSaveIfInactive;
    private int inactiveTimeout = 15;
    public static GeneralSettings getInstance() { return INSTANCE; }
    public boolean isAutoSaveIfInactive() { return autoSaveIfInactive; }
    public void setAutoSaveIfInactive(boolean value) { autoSaveIfInactive = value; }
    public int getInactiveTimeout() { return inactiveTimeout; }
    public void setInactiveTimeout(int value) { inactiveTimeout = value; }
}
