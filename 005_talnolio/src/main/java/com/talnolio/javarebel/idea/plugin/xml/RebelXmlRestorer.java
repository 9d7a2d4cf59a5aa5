/*
 * Keeps rebel.xml present for modules that have JRebel enabled with IDE-generated rebel.xml, for
 * as long as the restoreMissingRebelXml setting is on. init creates one instance that listens for
 * loaded modules and for application-wide deletions, and both subscriptions hang off a single
 * Disposable. stop, or the "never restore" link, removes both subscriptions. A deleted rebel.xml
 * is mapped back to its module and rechecked later, while a newly loaded module is checked at
 * once. A restore regenerates the file, shows a notification with two action links and sends a
 * metrics event.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileCopyEvent;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.openapi.vfs.impl.BulkVirtualFileListenerAdapter;
import com.talnolio.javarebel.idea.plugin.actions.ToggleRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.module.ModuleUtil;
import com.talnolio.javarebel.idea.plugin.setup.IntellijListenerUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Restores missing rebel.xml files for modules that have JRebel enabled.
 *
 * @see JRebelConfiguration#restoreMissingRebelXml()
 */
public class RebelXmlRestorer {
	private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RebelXmlRestorer.class);
	private static final Log log = JRebelClientAdapter.getInstance().getLogger(RebelXmlRestorer.class);

	/**
	 * Null until init succeeds with the feature enabled, and set back to null by stop.
	 */
	private static RebelXmlRestorer INSTANCE;

	private static final String NOTIFICATION_TITLE = "JRebel: regenerated rebel.xml";
	private static final String NOTIFICATION_MESSAGE_DISABLE_FOR_MODULE = "Disable for module";
	private static final String NOTIFICATION_MESSAGE_NEVER_RESTORE = "Never restore rebel.xml-s";

	private final Disposable disposable;
	private final Metrics metrics = IdeMetricsInstance.getInstance();

	/**
	 * Calling init again while an instance exists adds no second set of listeners.
	 */
	public static void init() {
		if (!isFeatureEnabled()) {
			log.info("Skipping initialization of rebel.xml restoration since the feature has been disabled.");
			return;
		}
		if (INSTANCE == null) {
			log.info("Initializing rebel.xml restoration.");
			INSTANCE = new RebelXmlRestorer();
		}
	}

	/**
	 * When no instance exists, this only resets the field.
	 */
	public static void stop() {
		if (INSTANCE != null) {
			INSTANCE.disposable.dispose();
		}
		INSTANCE = null;
	}

	private RebelXmlRestorer() {
		// Must run before subscribeForFileDeletedEvent, because the message-bus connection is tied
		// to this disposable and would otherwise receive null.
		disposable = subscribeForOpenedModules();
		subscribeForFileDeletedEvent();
	}

	private Disposable subscribeForOpenedModules() {
		return IntellijListenerUtil.listenForLoadedModules((project, module) -> {
			log.debug("Detected new module {}.", module.getName());
			restoreRebelXmlIfFacetEnabled(module);
		});
	}

	private void subscribeForFileDeletedEvent() {
		ApplicationManager.getApplication().getMessageBus().connect(disposable)
				.subscribe(VirtualFileManager.VFS_CHANGES,
						new BulkVirtualFileListenerAdapter(new RebelXmlRestorerFileListener()));
	}

	/**
	 * The setting is read again here because it can change after subscription, for example while a
	 * deferred check is waiting. A restore needs JRebel enabled, IDE generation, a missing file
	 * and an existing parent directory. No directories are created.
	 */
	private void restoreRebelXmlIfFacetEnabled(@NotNull Module module) {
		if (!isFeatureEnabled()) {
			return;
		}
		IntellijIdeModule ideModule = new IntellijIdeModule(module);
		if (ideModule.isJRebelEnabled() && ideModule.isIdeRebelXmlGenerationType()) {
			RebelXML rebelXML = RebelXML.getInstance(module);
			if (!rebelXML.exists()) {
				Path parentFile = rebelXML.getPath().getParent();
				if (parentFile != null && Files.exists(parentFile)) {
					restoreRebelXml(module, rebelXML);
				} else {
					log.info("Not restoring rebel.xml '{}' since it has no parent directory.", rebelXML.getPath());
				}
			} else {
				log.debug("rebel.xml already exists for module {}", module.getName());
			}
		}
	}

	/**
	 * The flag is checked once more right before generating, so a setting switched off in between
	 * prevents the write.
	 */
	private void restoreRebelXml(@NotNull Module module, RebelXML rebelXML) {
		if (isFeatureEnabled()) {
			consoleLog.info("Regenerating/restoring missing rebel.xml for module {}. To remove rebel.xml, turn JRebel off for this module.", module.getName());
			log.info("Regenerating/restoring missing rebel.xml for module {}.", module.getName());
			rebelXML.generate();
			showNotification(module);
			sendEvent(module, ActionType.RESTORE_FOR_PROJECT);
		}
	}

	private void showNotification(Module module) {
		// Two fresh IDs link the anchors in the HTML body to the two callbacks registered below.
		NotificationLinkListener.UID disableForModuleLinkUid = NotificationLinkListener.UID.create();
		NotificationLinkListener.UID neverRestoreLinkUid = NotificationLinkListener.UID.create();
		String body = getNotificationBody(module, disableForModuleLinkUid, neverRestoreLinkUid);

		UserNotifications.getInstance()
				.startNotification(Repeat.ONCE, Area.JREBEL, Level.INFO)
				.setMessage(new HtmlMessageProducer(NOTIFICATION_TITLE, body))
				.addLinkListener(disableForModuleLinkUid, () -> disableFacet(module))
				.addLinkListener(neverRestoreLinkUid, () -> disableFeature(module))
				.setCondition((source, notification) -> isFeatureEnabled())
				.immediate()
				.send();
	}

	private void sendEvent(@NotNull Module module, @NotNull ActionType actionType) {
		// The project is reported as a hash of the module name, not the name itself.
		metrics.sendMessage((sdkLicenseInfo, userMetadata, jRebelMetadata) ->
				new ReportMessage(MessageType.IdeRebelXmlRestore, sdkLicenseInfo)
						.add("action", actionType.getActionString())
						.add("project", ModuleUtil.getModuleNameHash(module))
		);
	}

	@NotNull
	private String getNotificationBody(Module module, NotificationLinkListener.UID disableForModuleLinkUid, NotificationLinkListener.UID neverRestoreLinkUid) {
		// The two links are separated by five whitespace units produced by HtmlUtils.
		return "Regenerated for module " + module.getName() + ". To remove rebel.xml permanently, disable JRebel for module.<br><br>" +
				HtmlUtils.link(disableForModuleLinkUid.getUid(), NOTIFICATION_MESSAGE_DISABLE_FOR_MODULE) +
				HtmlUtils.whiteSpace(5) +
				HtmlUtils.link(neverRestoreLinkUid.getUid(), NOTIFICATION_MESSAGE_NEVER_RESTORE);
	}

	private static boolean isFeatureEnabled() {
		return JRebelConfiguration.getDefault().restoreMissingRebelXml().getValue();
	}

	/**
	 * Turning off the facet makes later checks fail isJRebelEnabled, so this module's rebel.xml is
	 * no longer regenerated.
	 */
	private void disableFacet(Module module) {
		log.info("Disabling facet for module {}.", module.getName());
		ToggleRebelFacetAction.disableJRebelFacet(module);
		sendEvent(module, ActionType.DISABLE_MODULE);
		consoleLog.info("Disabled JRebel facet for module {}.", module.getName());
	}

	/**
	 * The flag is cleared first so that pending or deferred checks bail out. The listeners are
	 * then disposed before this module's rebel.xml is deleted, so that deletion is not restored.
	 */
	private void disableFeature(@NotNull Module module) {
		log.info("Disabling rebel.xml restoration feature.");
		JRebelConfiguration.getDefault().restoreMissingRebelXml().setValue(false);
		disposable.dispose();
		RebelXML.getInstance(module).delete();
		sendEvent(module, ActionType.DISABLE_ALL_RESTORING);
		consoleLog.info("Disabled restoring missing rebel.xml files.");
	}

	private class RebelXmlRestorerFileListener implements VirtualFileListener {
		@Override
		public void fileDeleted(@NotNull final VirtualFileEvent event) {
			// Deletions made with the plugin's own requestor are ignored, so the plugin deleting
			// rebel.xml on purpose does not trigger a restore.
			if (event.getRequestor() == XMLEntity.DELETE_REQUESTOR) {
				log.trace("Ignoring file deletion since it was performed by our plugin. File path: {}", event.getFile().getPresentableUrl());
				return;
			}

			final VirtualFile deletedFile = event.getFile();
			if ("rebel.xml".equals(deletedFile.getName())) {
				// Only a file at some module's expected rebel.xml path counts. A rebel.xml deleted
				// anywhere else maps to null and is ignored.
				Module module = findModuleForVirtualFile(deletedFile);
				if (module != null) {
					log.info("Detected rebel.xml file deletion for module {}", module.getName());
					// The check runs later, on the application's event queue, instead of inside
					// the VFS event.
					ApplicationManager.getApplication().invokeLater(() -> restoreRebelXmlIfFacetEnabled(module));
				}
			}
		}

		@Nullable
		private Module findModuleForVirtualFile(VirtualFile file) {
			// Paths are compared after normalisation for the current OS across all modules of all
			// open projects, and the first match is returned.
			for (Project project : ProjectManager.getInstance().getOpenProjects()) {
				for (Module module : ModuleManager.getInstance(project).getModules()) {
					if (FilenameUtils.equalsNormalizedOnSystem(RebelXML.getInstance(module).getPath().toString(), file.getPath())) {
						return module;
					}
				}
			}
			return null;
		}

		/**
		 * Only deletions matter, so the remaining callbacks are deliberately empty.
		 */
		@Override
		public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
		}

		@Override
		public void contentsChanged(@NotNull VirtualFileEvent event) {
		}

		@Override
		public void fileCreated(@NotNull VirtualFileEvent event) {
		}

		@Override
		public void fileMoved(@NotNull VirtualFileMoveEvent event) {
		}

		@Override
		public void fileCopied(@NotNull VirtualFileCopyEvent event) {
			// Forwards to fileCreated, which does nothing, so copies are ignored as well.
			fileCreated(event);
		}

		@Override
		public void beforePropertyChange(@NotNull VirtualFilePropertyEvent event) {
		}

		@Override
		public void beforeContentsChange(@NotNull VirtualFileEvent event) {
		}

		@Override
		public void beforeFileDeletion(@NotNull VirtualFileEvent event) {
		}

		@Override
		public void beforeFileMovement(@NotNull VirtualFileMoveEvent event) {
		}
	}

	/**
	 * Each constant carries the value sent as the "action" field of the restore metrics event.
	 */
	private enum ActionType {
		RESTORE_FOR_PROJECT("restore-for-project"),
		DISABLE_MODULE("disable-module"),
		DISABLE_ALL_RESTORING("disable-all-restoring");

		private final String actionString;

		ActionType(String actionString) {
			this.actionString = actionString;
		}

		public String getActionString() {
			return actionString;
		}
	}
}
