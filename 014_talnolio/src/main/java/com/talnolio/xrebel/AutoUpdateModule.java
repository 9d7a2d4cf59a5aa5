/*
 * Declares the dependency-injection bindings for the auto-update plugin.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.conf.Reloadable;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class AutoUpdateModule extends XRebelPluginModule {

  public AutoUpdateModule() {
    super(XRebelPluginType.AUTOUPDATE);
  }

  @Override
  protected void configure() {
    bind(AgentLifecycle.class);
    bind(UpdateSettings.class);
    bind(PidFileManager.class);
    bind(TempFileManager.class);
    bind(UpdateDownloader.class);
    bind(SubProcessLauncher.class);

    bind(UpdateJob.class);
    bind(AutoUpdateSettingWatcher.class);
    // The watcher is also registered in the Reloadable set, in addition to its own binding.
    bindingSetOf(Reloadable.class).addBinding().to(AutoUpdateSettingWatcher.class);

    bind(UpdateResultStore.class);
    // AutoUpdateInitializer casts its injected AutoUpdate to AutoUpdateManager, which relies on
    // this binding.
    bind(AutoUpdate.class).to(AutoUpdateManager.class);

    bind(AutoUpdateInitializer.class);
    bind(JdkVersionHistory.class);
  }

}
