/*
 * Runs a per-project HTTP server for notification and build-info requests. Each project gets an
 * IdeaNotificationService from the platform's service lookup. Its constructor makes a unique
 * server id and records that id in a module-level map with a weak reference to the project. It
 * then builds a server whose delegator routes requests to a notification handler and a build-info
 * handler. The startup activity starts the server after indexing, and dispose stops it. The
 * companion maps an incoming server id back to a live project and exposes a project's notification
 * URL.
 */
package com.talnolio.javarebel.idea.plugin.notifications

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.talnolio.javarebel.idea.plugin.build.info.CompileTaskBuildInfoProvider
import java.lang.ref.WeakReference
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration
import org.zeroturnaround.jrebel.client.logger.Log
import org.zeroturnaround.jrebel.ide.common.build.info.ClosableRequestHandler
import org.zeroturnaround.jrebel.ide.common.build.info.LongPollingBuildInfoHandler
import org.zeroturnaround.jrebel.ide.common.build.info.NotImplementedBuildInfoHandler
import org.zeroturnaround.jrebel.ide.common.http.server.IDEPluginHTTPServer
import org.zeroturnaround.jrebel.ide.common.http.server.RequestDelegator
import org.zeroturnaround.jrebel.ide.common.http.server.RequestHandler
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationProtocol
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationRequestHandler

private val log = Log.getInstance(IdeaNotificationServer::class.java)
/**
 * Shared by every project. Weak references let a closed project be garbage-collected even though
 * its id stays in the map.
 */
private val serverIdToProjectMap: MutableMap<String, WeakReference<Project>> = HashMap()

class IdeaNotificationServer : ProjectActivity {

    class IdeaNotificationService(project: Project) : Disposable {
        private val idePluginHTTPServer: IDEPluginHTTPServer
        private val buildInfoHandler: ClosableRequestHandler

        init {
            // The id is made first because both the notification protocol and the server are built
            // with it.
            val serverId = getNewServerId(project)
            buildInfoHandler = createBuildInfoHandler(project)
            val handlers = arrayOf<RequestHandler>(
                NotificationRequestHandler(NotificationProtocol(serverId)),
                buildInfoHandler
            )
            idePluginHTTPServer = IDEPluginHTTPServer(serverId, RequestDelegator(*handlers))
        }

        private fun createBuildInfoHandler(project: Project): ClosableRequestHandler {
            // The allowBuildInfo setting chooses between long-polling build info, which owns a
            // provider that must be disposed, and a handler that replies not-implemented and has
            // nothing to release.
            return if (JRebelConfiguration.getDefault().allowBuildInfo().value) {
                log.info("User is in 'ide-build-info'")
                val buildInfoProvider = CompileTaskBuildInfoProvider.getInstance(project)

                ClosableRequestHandler(
                    LongPollingBuildInfoHandler(buildInfoProvider),
                    Runnable { Disposer.dispose(buildInfoProvider) }
                )
            } else {
                log.info("User is not in 'ide-build-info'")
                ClosableRequestHandler(
                    NotImplementedBuildInfoHandler(),
                    Runnable { }
                )
            }
        }

        private fun getNewServerId(project: Project): String {
            // The project name with a random double appended, for example "demo" becomes
            // "demo0.4172…", so reopening the same project yields a new id.
            val newServerId = project.name + Math.random()
            serverIdToProjectMap[newServerId] = WeakReference(project)
            return newServerId
        }

        fun getNotificationUrl(): String? = idePluginHTTPServer.notificationUrl

        fun projectOpened() {
            idePluginHTTPServer.start()
        }

        /**
         * Stops the server first so no request reaches the build-info handler after it is closed.
         */
        override fun dispose() {
            idePluginHTTPServer.stop();
            buildInfoHandler.close();
        }
    }

    override suspend fun execute(project: Project) {
        DumbService.getInstance(project).runWhenSmart {
            try {
                // The first getService call constructs the service, which builds the server, and
                // projectOpened then starts it. Errors are logged so the startup activity does not
                // fail.
                getInstance(project).projectOpened()
            } catch (e: Exception) {
                log.error("Failed to start IDE HTTP server", e)
            }
        }
    }

    companion object {
        @JvmStatic
        fun getProjectFromServerId(serverId: String): Project? {
            val reference = serverIdToProjectMap[serverId] ?: return null
            val project = reference.get()
            // Returns null both when the project was garbage-collected and when it is still in
            // memory but already disposed.
            return if (project == null || project.isDisposed()) {
                null
            } else {
                project
            }
        }

        @JvmStatic
        fun getNotificationUrl(project: Project): String? = getInstance(project).getNotificationUrl()

        private fun getInstance(project: Project): IdeaNotificationService {
            return project.getService(IdeaNotificationService::class.java)
        }
    }
}
