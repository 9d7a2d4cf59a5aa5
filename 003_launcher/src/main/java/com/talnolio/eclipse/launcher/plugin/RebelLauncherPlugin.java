/*
 * Bundle activator for the launcher UI plug-in. It keeps the running instance in a static field
 * between start and stop. It also offers helpers that build error statuses and CoreExceptions
 * under its plug-in id, and that load images from its bundle.
 */
package com.talnolio.eclipse.launcher.plugin;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class RebelLauncherPlugin extends AbstractUIPlugin {

  private static final Logger log = LoggerFactory.getInstance(RebelLauncherPlugin.class);

  public static final String PLUGIN_ID = "com.talnolio.launcher";

  private static RebelLauncherPlugin plugin;

  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    // Set after super.start, so getDefault returns non-null only once the plug-in has started. It
    // returns null again after stop.
    RebelLauncherPlugin.plugin = this;
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    super.stop(context);
    RebelLauncherPlugin.plugin = null;
  }

  public static RebelLauncherPlugin getDefault() {
    return plugin;
  }

  public static IStatus newErrorStatus(String message, Throwable exception) {
    return new Status(IStatus.ERROR, PLUGIN_ID, 120, message, exception);
  }

  /**
   * Logs the message at error level and returns the exception without throwing it, so the caller
   * must throw it.
   */
  public static CoreException createCoreException(String msg) {
    log.error(msg);
    return new CoreException(new Status(IStatus.ERROR, RebelLauncherPlugin.PLUGIN_ID, msg));
  }

  public static CoreException createCoreException(String msg, Throwable t) {
    log.error(msg, t);
    // The throwable is only logged: the returned status carries the message but not the cause.
    return new CoreException(new Status(IStatus.ERROR, RebelLauncherPlugin.PLUGIN_ID, msg));
  }

  public static ImageDescriptor getImageDescriptor(String imagePath) {
    return imageDescriptorFromPlugin(PLUGIN_ID, imagePath);
  }
}
