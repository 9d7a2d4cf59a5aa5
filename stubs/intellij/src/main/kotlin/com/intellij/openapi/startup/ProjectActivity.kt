// Stand-in for the IntelliJ Platform (com.intellij.openapi.startup.ProjectActivity): only what 005_talnolio calls.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project)
}
