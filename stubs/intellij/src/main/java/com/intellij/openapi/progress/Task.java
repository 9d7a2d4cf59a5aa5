// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task implements TaskInfo {
    protected final Project myProject;
    protected String myTitle;
    private final boolean myCanBeCancelled;

    protected Task(Project project, String title, boolean canBeCancelled) {
        myProject = project;
        myTitle = title;
        myCanBeCancelled = canBeCancelled;
    }

    public abstract void run(ProgressIndicator indicator);
    public void onCancel() {}
    public void onSuccess() {}
    public void onThrowable(Throwable error) {}
    public void onFinished() {}
    public boolean isHeadless() { return false; }
    public boolean isModal() { return false; }
    public final Project getProject() { return myProject; }
    @Override public String getTitle() { return myTitle; }
    @Override public String getCancelText() { return "Cancel"; }
    @Override public String getCancelTooltipText() { return getCancelText(); }
    @Override public boolean isCancellable() { return myCanBeCancelled; }
    public void queue() { ProgressManager.getInstance().run(this); }

    public abstract static class Backgroundable extends Task {
        public Backgroundable(Project project, String title) { this(project, title, true); }
        public Backgroundable(Project project, String title, boolean canBeCancelled) { super(project, title, canBeCancelled); }
    }

    public abstract static class Modal extends Task {
        public Modal(Project project, String title, boolean canBeCancelled) { super(project, title, canBeCancelled); }
        @Override public boolean isModal() { return true; }
    }
}
