// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.progress.impl;

import com.intellij.openapi.progress.TaskInfo;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;

public class BackgroundableProcessIndicator extends ProgressIndicatorBase {
    private final Project project;
    private final TaskInfo info;
    public BackgroundableProcessIndicator(Project project, TaskInfo info) {
        this.project = project;
        this.info = info;
        setText(info.getTitle());
    }
    public TaskInfo getInfo() { return info; }
}
