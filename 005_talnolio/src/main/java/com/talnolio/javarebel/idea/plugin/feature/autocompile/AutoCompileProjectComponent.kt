/*
 * After each project open, waits until indexing ends and then asks the shared AutoCompileFeature
 * to turn off auto-compile for that project if needed.
 */
package com.talnolio.javarebel.idea.plugin.feature.autocompile

import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

internal class AutoCompileProjectComponent : ProjectActivity {
    override suspend fun execute(project: Project) {
        DumbService.getInstance(project).runWhenSmart {
            AutoCompileFeature.getInstance().disableAutoCompileIfNeeded(project)
        }
    }
}
