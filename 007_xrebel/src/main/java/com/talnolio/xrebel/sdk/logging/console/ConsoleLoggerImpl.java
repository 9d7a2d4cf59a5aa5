package com.talnolio.xrebel.sdk.logging.console;

/**
 * Console logger implementation to be used for writing to console from XRebel sdk.
 */
public abstract class ConsoleLoggerImpl extends ConsoleLogger {

    /**
     * Starts as the silent logger so calls made before setInstance never hit a null reference;
     * volatile makes a replacement visible to all threads.
     */
    public static volatile ConsoleLogger INSTANCE = SilentConsoleLogger.INSTANCE;

    public static ConsoleLogger getInstance() {
        return INSTANCE;
    }

    public static void setInstance(ConsoleLogger logger) {
        INSTANCE = logger;
    }

    @Override
    public abstract void showInfo(String message, Object... args);

    @Override
    public abstract void showWarning(String message, Object... args);

    @Override
    public abstract void showError(String message, Object... args);

}
