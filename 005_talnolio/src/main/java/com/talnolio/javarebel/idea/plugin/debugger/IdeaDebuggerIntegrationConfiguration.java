/*
 * Supplies the shared debugger-integration base class with IntelliJ-specific settings: which IDE
 * this is, whether IDE debugger logging is on, and a string identifying the IDE build and plugin.
 */
package com.talnolio.javarebel.idea.plugin.debugger;

import com.intellij.openapi.application.ApplicationInfo;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;

import org.zeroturnaround.jrebel.ide.debugger.AbstractDebuggerConfiguration;

public class IdeaDebuggerIntegrationConfiguration extends AbstractDebuggerConfiguration {

	@Override
	protected Ide getIde() {
		return Ide.INTELLIJ;
	}

	@Override
	protected boolean isIdeDebuggerLoggingEnabled() {
		// Off unless the rebel.idea_debugger_logging setting is true.
		return RebelConf.getBooleanOrDefault("rebel.idea_debugger_logging", false);
	}

	@Override
	public String ideIdentification() {
		return ApplicationInfo.getInstance().getVersionName()
		  + " " + ApplicationInfo.getInstance().getBuild().asString()
		  + " JRebel plugin: " + JRebelIdeaPlugin.getVersion();
	}

}
