// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
    void start();
    void stop();
    boolean isRunning();
    void cancel();
    boolean isCanceled();
    void setText(String text);
    String getText();
    void setText2(String text);
    String getText2();
    double getFraction();
    void setFraction(double fraction);
    boolean isIndeterminate();
    void setIndeterminate(boolean indeterminate);
    default void checkCanceled() { if (isCanceled()) throw new ProcessCanceledException(); }
}
