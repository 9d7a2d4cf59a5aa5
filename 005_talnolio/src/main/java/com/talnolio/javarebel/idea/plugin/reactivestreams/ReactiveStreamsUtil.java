/*
 * Decides, once per project, whether to offer turning off the reactive streams debugger's stack
 * frame customization, and can also open that plugin's settings page. checkAndDisableForProject
 * first makes sure both reflective wrappers are available, then reads the settings, checks for a
 * Reactor library and reads the per-project seen flag. It then shows the dialog on the UI thread
 * and records that it was seen. Plugin classes are loaded through this class's own class loader.
 */
package com.talnolio.javarebel.idea.plugin.reactivestreams;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;
import com.talnolio.javarebel.idea.plugin.settings.state.JRebelWorkspaceConfiguration;

import javax.swing.JFrame;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Helpers for the Reactive Streams debugger plugin, whose classes are accessed via reflection.
 */
public class ReactiveStreamsUtil {
  private static final Log log = Log.getInstance(ReactiveStreamsUtil.class);

  /**
   * Checks whether one should suggest the user to disable reactor stacks in the given project
   * and, if so, prompts him.
   *
   * @param project project to check
   */
  public static void checkAndDisableForProject(final Project project) {
    log.info("checkAndDisableForProject for project " + project.getName());
    if (!WrappedReactiveStreamsSettings.isAvailable() || !WrappedReactorLibraryUtil.isAvailable()) {
      // class not accessible or not found, can't check dependencies => return
      return;
    }
    try {
      final WrappedReactiveStreamsSettings streamSettings = WrappedReactiveStreamsSettings.getInstance(project);

      log.info("isStackFrameCustomizationEnabled " + streamSettings.isStackFrameCustomizationEnabled());
      log.info("getDebugInitializationType " + streamSettings.getDebugInitializationType());
      log.info("hasReactorLibrary " + WrappedReactorLibraryUtil.hasReactorLibrary(project));
      log.info("hasSeenReactiveStreamsDisablingDialog " + JRebelWorkspaceConfiguration.getInstance(project).hasSeenReactiveStreamsDisablingDialog);
      // All four conditions must hold: customization is on, the initialization type's text is not
      // NONE in any case, the project has a Reactor library, and the dialog has not been seen yet.
      boolean shouldCheck = streamSettings.isStackFrameCustomizationEnabled() &&
          !"NONE".equalsIgnoreCase(streamSettings.getDebugInitializationType().toString()) &&
          WrappedReactorLibraryUtil.hasReactorLibrary(project) &&
          !JRebelWorkspaceConfiguration.getInstance(project).hasSeenReactiveStreamsDisablingDialog;
      if (shouldCheck) {
        // The dialog is shown later through invokeLater; streamSettings is captured from this call
        // and used there.
        ApplicationManager.getApplication().invokeLater(() -> {
          JFrame window = WindowManager.getInstance().getFrame(project);
          // Without a project frame no dialog is shown and the answer counts as no. The seen flag
          // is still set below, so the question is not asked again.
          boolean shouldDisable = window == null ? false :
              new ReactiveStreamsDisablingDialog(window).showAndGet();
          log.trace("dialog response: shouldDisable=" + shouldDisable);
          if (shouldDisable) {
            streamSettings.setStackFrameCustomizationEnabled(false);
          }
          JRebelWorkspaceConfiguration.getInstance(project).hasSeenReactiveStreamsDisablingDialog = true;
        });
      }
    } catch (Exception ex) {
      // Any failure before the dialog is scheduled, reflective ones included, is only logged.
      log.error("checkAndDisableForProject failed", ex);
    }
  }

  public static void openReactiveStreamsSetting(Project project) {
    try {
      // Passing the loaded class selects the configurable of that type. A missing class only logs
      // an error and opens nothing.
      Class c = loadPluginClass("com.intellij.reactivestreams.settings.ReactiveStreamsConfigurable");
      ShowSettingsUtil.getInstance().showSettingsDialog(project, c);
    } catch (ClassNotFoundException e) {
      log.error("showsettings failed", e);
    }
  }


  static Class<?> loadPluginClass(String className) throws ClassNotFoundException {
    return loadClass(ReactiveStreamsUtil.class.getClassLoader(), className);
  }

  private static Class<?> loadClass(ClassLoader cl, String className) throws ClassNotFoundException {
    return cl.loadClass(className);
  }
}
