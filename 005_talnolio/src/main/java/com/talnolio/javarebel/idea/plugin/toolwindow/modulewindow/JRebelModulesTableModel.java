/*
 * Backs a three-column Swing table listing the project's supported modules, with a JRebel checkbox
 * and a remote server support checkbox on each row. Rows are built lazily from RebelModuleManager
 * and cached until a module-change event on the project message bus clears the cache. When there
 * are at least four modules, a GROUP_OPS row goes first, and its checkboxes show and set the state
 * of every module at once. Edits arrive through setValueAt and run in queued background tasks;
 * bulk edits first ask for confirmation on the UI thread. Status messages and row repaints go to
 * an optional MessageShower.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBusConnection;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.actions.ToggleRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.broker.BrokerService;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.module.RebelModuleManager;
import com.talnolio.javarebel.idea.plugin.reactivestreams.ReactiveStreamsUtil;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.settings.dialog.JRebelDialogWrapper;
import com.talnolio.javarebel.idea.plugin.toolwindow.ModuleEntry;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class JRebelModulesTableModel extends AbstractTableModel implements Disposable {

  private static final Log log = Log.getInstance(JRebelModulesTableModel.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(JRebelModulesTableModel.class);

  static final int COLUMN_NAME = 0;
  static final int COLUMN_JREBEL = 1;
  static final int COLUMN_REMOTING = 2;

  private static final int MIN_ROWS_TO_SHOW_GROUP_OPERATIONS = 4;

  private final Project project;
  private final MessageBusConnection messageBusConnection;
  /**
   * Row count returned by the previous getRowCount call; a difference from the current count makes
   * getRowCount fire fireTableDataChanged so the view resyncs after a rebuild.
   */
  private int lastLen;
  /**
   * Cached rows, where null means getModules rebuilds them on its next call.
   */
  private List<ModuleEntry> tableEntries = null;
  /**
   * Stays null until setMessageShower is called, so every use checks for null first.
   */
  private MessageShower messageShower;

  JRebelModulesTableModel(Project project) {
    this.project = project;
    // This connection is disconnected in dispose; without that the subscription below keeps
    // listening after the table is gone.
    messageBusConnection = project.getMessageBus().connect();
    // The listener only drops the cache and fires no table event, so the view learns of new rows
    // when getRowCount next sees a different size.
    messageBusConnection.subscribe(RebelModuleManager.REBEL_MODULES_CHANGE, () -> tableEntries = null);
  }

  @Override
  public void dispose() {
    messageBusConnection.disconnect();
  }

  void setMessageShower(MessageShower messageShower) {
    this.messageShower = messageShower;
  }

  @Override
  public int getRowCount() {
    // Example: the cache was cleared and modules went from 3 to 4, so rows go from 3 to 5 with
    // GROUP_OPS, and lastLen 3 != 5 fires a change. A changed module set of the same size fires
    // nothing here.
    int len = getModules().size();
    if (lastLen != len) {
      lastLen = len;
      fireTableDataChanged();
    }
    return len;
  }

  @Override
  public int getColumnCount() {
    return 3;
  }

  @Override
  public String getColumnName(int column) {
    return "";
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    // The name column holds ModuleEntry objects; the other two report Boolean, which JTable
    // renders and edits as checkboxes.
    return columnIndex == COLUMN_NAME ? ModuleEntry.class : Boolean.class;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {

    if (columnIndex == COLUMN_REMOTING) {
      // if there are no servers or brokers remote support should be disabled
      return isRemotingAvailable();
    }

    // The JRebel column is always editable and the name column never is.
    return columnIndex != COLUMN_NAME;
  }

  boolean isRemotingAvailable() {

    // Remoting counts as available when at least one remote server is configured or at least one
    // broker is registered with BrokerService.
    boolean hasRemoteServers = IdeRemoting.getInstance().getConfigurations().hasInstanceServers();

    BrokerService service = ApplicationManager.getApplication().getService(BrokerService.class);
    boolean hasBrokers = !service.getBrokers().isEmpty();

    return hasRemoteServers || hasBrokers;
  }

  @NotNull
  ModuleEntry getObjectAt(int row) {
    List<ModuleEntry> modules = getModules();
    if (0 <= row && row < modules.size()) {
      return modules.get(row);
    }
    // tableEntries is the same list getModules just returned, so the reported size matches the
    // check above.
    throw new IllegalStateException("Unexpected table row " + row + ", table size=" + tableEntries.size());
  }

  @Nullable
  String getTooltip(int rowIndex, int columnIndex) {

    // This runs before the row lookup, so every row of the remoting column shows this notice while
    // remoting is unavailable.
    if (columnIndex == COLUMN_REMOTING && !isRemotingAvailable()) {
      return "Remote Server Support is disabled. Go to 'Settings -> JRebel Remote Servers' to add a server"
          + " or 'Services -> Add Service -> JRebel Broker' to add a broker.";
    }

    ModuleEntry m = getObjectAt(rowIndex);
    // Only the GROUP_OPS row gets tooltips otherwise, and each one describes what a click would
    // do: when every module is already enabled, a click disables them all.
    if (m == ModuleEntry.GROUP_OPS) {
      switch (columnIndex) {
        case COLUMN_NAME: {
          return null;
        }
        case COLUMN_JREBEL: {
          return isJRSelectAllChecked()
            ? "Disable JRebel for all modules."
            : "Enable JRebel for all modules.";
        }
        case COLUMN_REMOTING: {
          return isRemoteSelectAllChecked()
                  ? "Disable remote server support for all modules."
                  : "Enable remote server support for all modules.";
        }
        default:
          throw new IllegalStateException("Unexpected column : " + columnIndex);
      }
    }

    return null;
  }

  private boolean isJRSelectAllChecked() {
    // Reads the live module list rather than the cached rows; allMatch on an empty stream gives
    // true.
    return getModulesWithoutAll().stream().allMatch(m -> new IntellijIdeModule(m).isJRebelEnabled());
  }

  private boolean isRemoteSelectAllChecked() {
    return getModulesWithoutAll().stream().allMatch(m -> new IntellijIdeModule(m).isRemoteServerSupportEnabled());
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    ModuleEntry moduleEntry = getObjectAt(rowIndex);
    switch (columnIndex) {
      case COLUMN_NAME: {
        return moduleEntry;
      }
      case COLUMN_JREBEL: {
        return isJREnabledForModule(moduleEntry);
      }
      case COLUMN_REMOTING: {
        return isRemoteEnabledForModule(moduleEntry);
      }
      default:
        throw new IllegalStateException("Unexpected column : " + columnIndex);
    }
  }

  private boolean isJREnabledForModule(ModuleEntry entry) {
    // The group checkbox shows checked only when every module has JRebel on; a single disabled
    // module leaves it unchecked, and clicking it then sends true, which enables all.
    if (entry == ModuleEntry.GROUP_OPS) {
      return isJRSelectAllChecked();
    }
    return isJREnabledForModule(entry.getModule());
  }

  private boolean isJREnabledForModule(Module m) {
    return new IntellijIdeModule(m).isJRebelEnabled();
  }

  private boolean isRemoteEnabledForModule(ModuleEntry entry) {
    if (entry == ModuleEntry.GROUP_OPS) {
      return isRemoteSelectAllChecked();
    }
    return isRemoteEnabledForModule(entry.getModule());
  }

  private boolean isRemoteEnabledForModule(Module m) {
    return new IntellijIdeModule(m).isRemoteServerSupportEnabled();
  }

  /**
   * With bulkChange true the reactive streams check is skipped here and done once by
   * setJRebelOnAllModules after its loop.
   */
  private void changeJRStateForModule(Module module, boolean state, boolean bulkChange) {
    RebelXML.getInstance(module).refresh();
    if (state) {
      JRebelFacetAction.createFacet(module);
      ToggleRebelFacetAction.conditionalEnableJRebelFacet(module, false, false);
      showMessage("Redeploy project to apply configuration.");
      consoleLog.info("JRebel enabled for project {}. Redeploy project to apply configuration.", module.getName());
      if (!bulkChange) {
        ReactiveStreamsUtil.checkAndDisableForProject(project);
      }
    }
    else {
      // Disabling shows a null message in place of the redeploy notice.
      RemotingUtils.getInstance(module).disableJRebel();
      showMessage(null);
    }
    // Called from background task threads, so the repaint is handed to the Swing thread by
    // repaintModule.
    repaintModule(module);
  }

  private void changeRemoteStateForModule(Module module, boolean state) {
    if (state) {
      JRebelFacetAction.createFacet(module);
      RemotingUtils.getInstance(module).initRemoting();
      showMessage("Redeploy project to apply configuration.");
      consoleLog.info("Remote enabled for project {}. Redeploy project to apply configuration.", module.getName());
    }
    else {
      RemotingUtils.getInstance(module).deleteRemoting();
      showMessage(null);
    }
    repaintModule(module);
  }

  private void repaintModule(Module module) {
    if (messageShower != null) {
      SwingUtilities.invokeLater(() -> messageShower.repaintModuleInfo(module));
    }
  }

  private void changeJRStateForAllModules(boolean state) {
    // The change runs only if the user confirms the dialog; cancelling leaves every module as it
    // was.
    confirmJRebel(state, () -> setJRebelOnAllModules(state));
  }

  private void setJRebelOnAllModules(boolean state) {
    // The outer task queued by setValueAt only schedules the dialog on the UI thread, and this
    // second task does the per-module work off that thread.
    changeModuleState(() -> {
      for (@NotNull Module m : getModulesWithoutAll()) {
        // Modules already in the target state are skipped, so they get no facet creation, message
        // or repaint.
        if (isJREnabledForModule(m) != state) {
          changeJRStateForModule(m, state, true);
        }
      }
      // Done once after the loop, matching the bulkChange flag passed above.
      if (state) {
        ReactiveStreamsUtil.checkAndDisableForProject(project);
      }
    });
  }

  private void confirmJRebel(boolean state, Runnable callback) {
    // NON_MODAL makes the dialog wait until no modal dialog is open.
    ApplicationManager.getApplication().invokeLater(() -> {
      if (createConfirmJRebelDialog(state).showAndGet()) {
        callback.run();
      }
    }, ModalityState.NON_MODAL);
  }

  private JRebelDialogWrapper createConfirmJRebelDialog(boolean state) {
    // true gives the enable dialog with a Proceed button; false gives the disable question with
    // OK.
    return state ? new JRebelDialogWrapper(this.project, "Enable JRebel",
        "Enabling JRebel for all projects might take some time.",
        "Proceed") :
        new JRebelDialogWrapper(this.project, "Disable JRebel",
            "Are you sure you want to disable JRebel for all projects?",
            "OK");
  }

  private void changeRemoteForAllModules(boolean state) {
    confirmRemote(state, () -> setRemoteOnAllModules(state));
  }

  private void setRemoteOnAllModules(boolean state) {
    changeModuleState(() -> {
      for (@NotNull Module m : getModulesWithoutAll()) {
        // As with JRebel, only modules whose remote state differs are changed.
        if (isRemoteEnabledForModule(m) != state) {
          changeRemoteStateForModule(m, state);
        }
      }
    });
  }

  private void confirmRemote(boolean state, Runnable callback) {
    ApplicationManager.getApplication().invokeLater(() -> {
      if (createConfirmRemoteDialog(state).showAndGet()) {
        callback.run();
      }
    }, ModalityState.NON_MODAL);
  }

  private JRebelDialogWrapper createConfirmRemoteDialog(boolean state) {
    return state ? new JRebelDialogWrapper(this.project, "Enable JRebel remote server support",
        "Enabling JRebel remote server support for all projects might take some time.",
        "Proceed") :
        new JRebelDialogWrapper(this.project, "Disable JRebel remote server support",
            "Are you sure you want to disable JRebel Remote server support for all projects?",
            "OK");
  }


  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    ModuleEntry moduleEntry = getObjectAt(rowIndex);
    // aValue is the new checkbox value; the name column ignores edits in both branches.
    if (moduleEntry == ModuleEntry.GROUP_OPS) {
      switch (columnIndex) {
        case COLUMN_NAME:
          break;
        case COLUMN_JREBEL:
          // Bulk changes go through confirmation, whereas single-row edits below apply at once.
          changeModuleState(() -> changeJRStateForAllModules((Boolean) aValue));
          break;
        case COLUMN_REMOTING:
          changeModuleState(() -> changeRemoteForAllModules((Boolean) aValue));
          break;
        default:
          throw new Error("Unexpected column : " + columnIndex);
      }
    } else {
      switch (columnIndex) {
        case COLUMN_NAME: {
          break;
        }
        case COLUMN_JREBEL: {
          // bulkChange is false here, so a single enable also runs the reactive streams check.
          changeModuleState(() -> changeJRStateForModule(moduleEntry.getModule(), (Boolean) aValue, false));
          break;
        }
        case COLUMN_REMOTING: {
          changeModuleState(() -> changeRemoteStateForModule(moduleEntry.getModule(), (Boolean) aValue));
          break;
        }
        default:
          throw new Error("Unexpected column [" + columnIndex + "]");
      }
    }
  }

  private void changeModuleState(Runnable action) {

    // The task runs the action off the UI thread under a progress indicator titled with the name
    // given here.
    Task.Backgroundable task = new Task.Backgroundable(project, "JRebel module state change") {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        try {
          action.run();
        } catch (Exception e) {
          log.warn("State change failed", e);
          if (messageShower != null) {
            messageShower.showMessage("Module state change failed", 0);
          }
        }
      }
    };
    task.queue();
  }

  private void showMessage(@Nullable String message) {
    if(messageShower != null) {
      // Each message stays for 20 seconds, passed as 20000 milliseconds.
      messageShower.showMessage(message, TimeUnit.SECONDS.toMillis(20));
    }
  }

  private Collection<Module> getModulesWithoutAll() {
    // Always fetched from the manager, unlike getModules, which serves the cached rows.
    return RebelModuleManager.getInstance(project).getSupportedModules();
  }

  @NotNull
  private List<ModuleEntry> getModules() {
    if (tableEntries == null) {
      Collection<Module> supportedModules = getModulesWithoutAll();
      ArrayList<ModuleEntry> newEntries = new ArrayList<>(supportedModules.size());
      for (Module m : supportedModules) {
        newEntries.add(ModuleEntry.of(m));
      }
      // Example: 3 modules give 3 rows with no group row; 4 modules give 5 rows, with GROUP_OPS at
      // index 0 and the module rows shifted down by one.
      if (newEntries.size() >= MIN_ROWS_TO_SHOW_GROUP_OPERATIONS) {
        newEntries.add(0, ModuleEntry.GROUP_OPS);
      }
      tableEntries = newEntries;
    }

    return tableEntries;
  }
}
