/*
 * Adds a group of two Services View actions to the platform's RunDashboardContentToolbar group
 * when a project opens, and takes it out again through stop. One module-level instance is shared
 * by every project. ProjectOpenedListener waits for smart mode, checks that the id names a group,
 * and adds the instance only if it is not already a child. Any exception is logged instead of
 * thrown. The two child actions are built on first request and then reused.
 */
package com.talnolio.javarebel.idea.plugin.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.talnolio.javarebel.idea.plugin.runner.dashboard.DashboardRunners
import com.talnolio.javarebel.idea.plugin.ui.RebelImage
import org.zeroturnaround.jrebel.client.logger.Log

/**
 * This is an action inside RunDashboardContentToolbar.
 * It adds buttons to run and debug with JRebel to the Services View.
 */

private const val DASHBOARD_GROUP = "RunDashboardContentToolbar"
/**
 * This single shared instance is what both the add check and the removal in stop compare against,
 * so they must refer to the same object.
 */
private val instance = ServicesViewRunnerActionGroup()
private val log = Log.getInstance(ServicesViewRunnerActionGroup.ProjectOpenedListener::class.java)

internal class ServicesViewRunnerActionGroup : ActionGroup() {

    // Stays null until the first getChildren call and then holds the cached array.
    private var children: Array<AnAction>? = null

    override fun getChildren(anActionEvent: AnActionEvent?): Array<AnAction> {
        // Later calls return the cached array, so the two executor actions are created only once
        // per instance.
        return children ?: run {
            val action = DashboardRunners.serviceExecutorAction("Run with ", null, RebelImage.RUN_16X16.icon, "JRebel Executor")
            val action1 = DashboardRunners.serviceExecutorAction("Debug with ", null, RebelImage.DEBUG_16X16.icon, "JRebel Debug")
            return arrayOf(action, action1).also {
                children = it
            }
        }
    }

    // Tells the platform to run updates for this group on a background thread.
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    companion object {
        @JvmStatic
        fun stop() {
            // The cast fails with ClassCastException if the toolbar id resolves to something other
            // than a DefaultActionGroup.
            val action = ActionManager.getInstance().getAction(DASHBOARD_GROUP) as DefaultActionGroup
            action.remove(instance)
        }
    }

    internal class ProjectOpenedListener : ProjectActivity {
        override suspend fun execute(project: Project) {
            DumbService.getInstance(project).runWhenSmart {
                runIfGroupPresent(Runnable {
                    val action = ActionManager.getInstance().getAction(DASHBOARD_GROUP) as DefaultActionGroup
                    // The check uses identity, so the second project to open finds the shared
                    // instance already present and does not add a duplicate button pair.
                    if (action.childActionsOrStubs.none { it === instance }) {
                        action.add(instance)
                        log.debug("Added ServicesViewRunnerActionGroup")
                    }
                }, "RunDashboard", DASHBOARD_GROUP)
            }
        }

        /**
         * Runs the runnable only when groupName is a registered group. It logs the outcome using
         * the component label and catches any exception, so a failure never reaches the startup
         * activity.
         */
        private fun runIfGroupPresent(runnable: Runnable, component: String, groupName: String) {
            try {
                if (ActionManager.getInstance().isGroup(groupName)) {
                    runnable.run()
                    log.debug("Successfully initialized {}", component)
                } else {
                    log.debug("Could not init {} - {} is not a group", component, groupName)
                }
            } catch (e: Exception) {
                log.error("Failed to init {}", component, e)
            }
        }
    }
}
