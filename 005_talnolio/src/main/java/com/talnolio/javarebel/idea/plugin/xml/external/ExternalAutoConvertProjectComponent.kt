/*
 * When a project opens, waits until indexing finishes, then runs an ExternalAutoConvert task
 * through the IDE progress manager.
 */
package com.talnolio.javarebel.idea.plugin.xml.external

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

class ExternalAutoConvertProjectComponent : ProjectActivity {
    override suspend fun execute(project: Project) {
        DumbService.getInstance(project).runWhenSmart {
            // The cast makes this call the ProgressManager.run overload that takes a Task.
            ProgressManager.getInstance().run(ExternalAutoConvert(project) as Task)
        }
    }
}
