package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Confirmation before a remote server is deleted from the installation's servers.
 */
public class RemoteServersDialogUtil {

  /** Shows the IDE's confirmation dialog and returns whether the user agreed. */
  public interface DeletionConfirmationDisplayer {
    boolean showDialogAndGetResult(String title, String message);
  }

  /**
   * Asks when modules still synchronize to the server (or always, when asked to); returns whether
   * the server may be deleted.
   */
  public static boolean confirmDeletingServer(RemotingContext context, RemoteServerConfiguration server, boolean alwaysAsk,
                                              DeletionConfirmationDisplayer displayer) {
    List<String> modules = new ArrayList<String>();
    for (IdeModule module : IdeInstance.getInstance().getModules()) {
      // Membership is decided by the configuration's equals.
      if (context.getConfigurations().getRemoteServersForModule(module).contains(server)) {
        modules.add(module.getName());
      }
    }
    // When no module uses the server and no ask is forced, deletion goes ahead without a dialog.
    if (modules.isEmpty() && !alwaysAsk) {
      return true;
    }
    String message = "Delete remote server " + server.getNameOrUrl() + "?";
    if (!modules.isEmpty()) {
      // The message holds <br>, so it is built for a displayer that renders HTML.
      message += "<br>It is used by " + String.join(", ", modules) + ".";
    }
    return displayer.showDialogAndGetResult("Delete remote server", message);
  }
}
