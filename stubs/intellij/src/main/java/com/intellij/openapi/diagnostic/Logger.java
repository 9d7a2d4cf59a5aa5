// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

public abstract class Logger {
    public static Logger getInstance(Class<?> cl) { return getInstance("#" + cl.getName()); }
    public static Logger getInstance(String category) {
        java.util.logging.Logger jul = java.util.logging.Logger.getLogger(category);
        return new Logger() {
            @Override public void debug(String message) { jul.fine(message); }
            @Override public void info(String message) { jul.info(message); }
            @Override public void warn(String message, Throwable t) { jul.log(Level.WARNING, message, t); }
            @Override public void error(String message, Throwable t) { jul.log(Level.SEVERE, message, t); }
            @Override public boolean isDebugEnabled() { return jul.isLoggable(Level.FINE); }
        };
    }
    public abstract void debug(String message);
    public abstract void info(String message);
    public abstract void warn(String message, Throwable t);
    public void warn(String message) { warn(message, null); }
    public abstract void error(String message, Throwable t);
    public void error(String message) { error(message, null); }
    public void error(Throwable t) { error(String.valueOf(t), t); }
    public abstract boolean isDebugEnabled();
}
