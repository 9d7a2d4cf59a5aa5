/*
 * Turns on relative paths in rebel.xml for each supported module of the open project that has a
 * JRebel facet. Each such module's change is queued on the UI thread inside a write action. That
 * action sets the facet configuration flag, tells listeners the facet was updated, and regenerates
 * rebel.xml when JRebel is enabled for the module. Modules without a facet are skipped.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.facet.FacetUtil;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.module.RebelModuleManager;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Converts all Modules with JRebel facet to use relative paths.
 */
public class ConvertToRelativePathsAction extends AnAction {
	private static final Log log = Log.getInstance(ConvertToRelativePathsAction.class);
	
	public ConvertToRelativePathsAction() {
		super("JRebel: Enable relative paths for all Modules",
				"Converts all Modules with JRebel Facet to use relative project paths in rebel.xml-s",
				RebelImage.PYRAMID_JR.getIcon());
	}
	
	@Override
	public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
		Project project = anActionEvent.getProject();
		// Without a project there are no modules to convert, so the action does nothing.
		if (project == null) return;
		Collection<Module> modules = RebelModuleManager.getInstance(project).getSupportedModules();
		for (Module m : modules) {
			JRebelFacet facet = JRebelFacet.getInstance(m);
			if (facet != null) {
				Application app = ApplicationManager.getApplication();
				// Each module gets its own queued write action, so the loop returns before any
				// setting has changed.
				app.invokeLater(() -> app.runWriteAction((Runnable)() -> {
					// The facet may be disposed between queueing and running, so a disposed or
					// disposing facet is left untouched.
					if (facet.isDisposePending() || facet.isDisposed()) return;
					JRebelFacetConfiguration facetConfig = (JRebelFacetConfiguration)facet.getConfiguration();
					log.info("Converting module {} to use relative paths, previous setting: {}",
							m.getName(), facetConfig.isUseRelativePathsInXml());
					facetConfig.setUseRelativePathsInXml(true);
					FacetUtil.notifyFacetUpdate(facet);
					// rebel.xml is generated again with the new setting, as the facet's settings page does when it changes.
					if (new IntellijIdeModule(m).isJRebelEnabled()) {
						RebelXML.getInstance(m).generate(true);
					}
				}));
			} 
		}
	}
}
