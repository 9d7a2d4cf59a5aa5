/*
 * Runs when a project opens. It fetches the application-level JRebelIdeaPlugin service and calls
 * its early setup right away, then calls projectOpened once indexing ends. Creating the activity
 * also runs init, which sets up logging and then requests the service.
 */
package com.talnolio.javarebel.idea.plugin

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.talnolio.javarebel.idea.plugin.logger.IdeaLog

class JRebelIdeaPluginStartup : ProjectActivity {

    init {
        init()
    }

    override suspend fun execute(project: Project) {
        val plugin = ApplicationManager.getApplication().getService(JRebelIdeaPlugin::class.java)
        plugin.earlyInit(project)

        // runWhenSmart holds the callback until the project leaves dumb mode. Work that needs
        // indexes belongs in projectOpened, while earlyInit runs without waiting.
        DumbService.getInstance(project).runWhenSmart(Runnable { plugin.projectOpened(project) })
    }

    companion object {
        // Guards against re-entrant initialization on the same thread.
        private val INITIALIZING: ThreadLocal<Boolean> = ThreadLocal.withInitial<Boolean> { false }
        @JvmStatic
        fun init() {
            if (INITIALIZING.get()) {
                return
            }
            INITIALIZING.set(true)
            try {
                IdeaLog.init()
                ApplicationManager.getApplication().getService(JRebelIdeaPlugin::class.java)
            } finally {
                // The finally block clears the flag even if creating the service throws, so a
                // later call can try again.
                INITIALIZING.set(false)
            }
        }
    }
}
