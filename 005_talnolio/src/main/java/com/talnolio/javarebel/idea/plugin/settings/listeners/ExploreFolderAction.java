/*
 * When clicked, opens the configured log location in the system file browser, on a background
 * thread so the UI thread does not wait on the desktop call. If the path is a directory, that
 * directory is opened. If it is a file, its parent directory is opened. If it does not exist, the
 * user's home directory is opened instead. Errors from the desktop call are logged rather than
 * shown.
 */
package com.talnolio.javarebel.idea.plugin.settings.listeners;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ExploreFolderAction implements ActionListener {
  private static final Log log = Log.getInstance(ExploreFolderAction.class);

  /**
   * This single-thread executor is shared by every instance, so repeated clicks queue up and run
   * one at a time, in order.
   */
  private static final Executor executor = ExecutorUtil.newSingleThreadExecutor("rebel-ide-explore-folder-%d");

  @Override
  public void actionPerformed(ActionEvent e) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          File file = new File(JRebelConfiguration.getDefault().getLogDir());
          if (file.exists()) {
            if (file.isDirectory()) {
              Desktop.getDesktop().open(file);
            } else {
              // For example, a log setting that points at a file inside a logs folder opens that
              // folder. If the parent is not a directory, nothing opens.
              file = file.getParentFile();
              if (file.isDirectory()) {
                Desktop.getDesktop().open(file);
              }
            }
          } else {
            file = new File(System.getProperty("user.home"));
            Desktop.getDesktop().open(file);
          }
        } catch (UnsupportedOperationException ex) {
          log.error(ex);
        } catch (IOException ex) {
          log.error(ex);
        }
      }
    });
  }
}
