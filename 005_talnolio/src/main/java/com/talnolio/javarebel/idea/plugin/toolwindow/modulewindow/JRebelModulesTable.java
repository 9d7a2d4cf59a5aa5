/*
 * Table of project modules whose column 0 shows ModuleEntry cells with an Edit hotspot, while
 * columns 1 and 2 are narrow checkbox columns with icon headers. A single mouse adapter, attached
 * to both the table and its header, sets cursors and tooltips and handles clicks on Edit. A click
 * on Edit opens the module's facet, or first shows a remote-server dialog when remote support is
 * on but no server applies. The header of column 0 holds a label that showMessage fills and a
 * daemon timer later clears. The table repaints when remote server configurations change, and it
 * is disposed together with the plugin service, which cancels the timer, removes the listener and
 * disposes the model.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.JBColor;
import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.UIUtil;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.facet.tabs.RemoteServersSubTab;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.settings.RemoteServersConfigurable;
import com.talnolio.javarebel.idea.plugin.settings.dialog.MultiButtonDialog;
import com.talnolio.javarebel.idea.plugin.toolwindow.ModuleEntry;
import com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.renderers.JRebelModulesTableCellRenderer;
import com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.renderers.JRebelModulesTableHeaderRenderer;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class JRebelModulesTable extends JBTable implements MessageShower, Disposable {

  private static final Log log = Log.getInstance(JRebelModulesTable.class);

  /**
   * Lives inside the header renderer of column 0, so header repaints are needed to show any change
   * to its text.
   */
  private final JLabel infoLabel;

  /**
   * Holds the most recently scheduled clearing task. An older task that fires finds it is no
   * longer current and does nothing. For example, if message A is shown at 0 ms with a 3000 ms
   * delay and B at 1000 ms with a 3000 ms delay, A's task fires at 3000 ms and skips, and B is
   * cleared at 4000 ms.
   */
  private final AtomicReference<TimerTask> activeTask = new AtomicReference<>();

  /**
   * Daemon timer, so pending clearing tasks do not keep the JVM alive; it is cancelled in dispose.
   */
  private final Timer timer = new Timer("rebel-NavTopPanelMsgTimer", true);
  /**
   * Kept in a field so that dispose can remove the same listener reference that the constructor
   * added.
   */
  private final RemoteServerConfigurations.ChangeListener configurationsListener = this::repaint;

  JRebelModulesTable(JRebelModulesTableModel model) {
    super(model);
    // Captured before any cursor change so that mouseEntered can restore the original cursor.
    final Cursor defaultCursor = getCursor();
    MouseAdapter mouseAdapter = new MouseAdapter() {
      private TableCellRenderer getRendererAtPoint(Point point) {
        int row = rowAtPoint(point);
        int col = columnAtPoint(point);
        // rowAtPoint and columnAtPoint return -1 outside the cells, for example below the last
        // row, and null then means that no renderer applies.
        if (row >= 0 && col >= 0) {
          return getCellRenderer(row, col);
        } else {
          return null;
        }
      }

      // Called only after getRendererAtPoint has found a renderer, so row and column are valid at
      // that point.
      private Rectangle getCellArea(Point point) {
        int row = rowAtPoint(point);
        int col = columnAtPoint(point);
        return getCellRect(row, col, false);
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        // restore the default cursor at any table entry
        setCursor(defaultCursor);
      }

      @Override
      public void mouseMoved(MouseEvent e) {
        // The header shares this adapter, so the event source tells header movement apart from
        // cell movement.
        if (e.getSource() instanceof JTableHeader) {
          int column = getTableHeader().columnAtPoint(e.getPoint());
          if (column >= 0) {
            TableCellRenderer cellRenderer = getColumnModel().getColumn(column).getHeaderRenderer();
            // The cast requires every header renderer set on this table to be a JComponent;
            // columns without a header renderer get no tooltip.
            getTableHeader().setToolTipText(cellRenderer == null ? null : ((JComponent) cellRenderer).getToolTipText());
          } else {
            getTableHeader().setToolTipText(null);
          }
          return;
        }
        TableCellRenderer renderer = getRendererAtPoint(e.getPoint());
        // Only module cells have the Edit hotspot, which gets a hand cursor and an "Edit" tooltip.
        if (renderer instanceof JRebelModulesTableCellRenderer) {
          JRebelModulesTableCellRenderer moduleRenderer = (JRebelModulesTableCellRenderer) renderer;
          if (moduleRenderer.isPointAtEditButton(getCellArea(e.getPoint()), e.getPoint())) {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setToolTipText("Edit");
          } else {
            setCursor(Cursor.getDefaultCursor());
            setToolTipText(null);
          }
        } else {
          Point p = e.getPoint();
          int rowIndex = rowAtPoint(p);
          int columnIndex = columnAtPoint(p);
          TableModel model = getModel();
          // Other cells take their tooltip from the model; a row of -1 clears it.
          if (model instanceof JRebelModulesTableModel && rowIndex != -1) {
            setToolTipText(((JRebelModulesTableModel) model).getTooltip(rowIndex, columnIndex));
          } else {
            setToolTipText(null);
          }
        }
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
          TableCellRenderer renderer = getRendererAtPoint(e.getPoint());
          if (renderer instanceof JRebelModulesTableCellRenderer) {
            JRebelModulesTableCellRenderer moduleRenderer = (JRebelModulesTableCellRenderer) renderer;
            if (moduleRenderer.isPointAtEditButton(getCellArea(e.getPoint()), e.getPoint())) {
              // Acts on the current selection rather than on the clicked row, so it relies on the
              // preceding mouse press having selected that row.
              Optional<Module> entry = getSelectedModule();
              if (entry.isPresent()) {
                com.intellij.openapi.module.Module module = entry.get();
                IdeModule ideModule = new IntellijIdeModule(module);
                // If a dialog was shown, its buttons decide what opens next; otherwise, or when
                // remote support is off, the facet opens directly.
                if (ideModule.isRemoteServerSupportEnabled() && dialogIsShownFor(module)) return;
                JRebelFacetAction.createAndOpenFacet(module);
              }
            }
          }
        }
      }

      // The checks run in order: no instance servers at all shows the add-server dialog;
      // otherwise, no servers for this module shows the enable-or-select dialog. True means a
      // dialog took over.
      private boolean dialogIsShownFor(@NotNull Module module) {
        com.intellij.openapi.module.Module intellijModule = module;
        IdeModule ideModule = new IntellijIdeModule(intellijModule);

        if (IdeRemoting.getInstance().getConfigurations().getInstanceServers().isEmpty()) {
          showNoRemoteServersDialog(intellijModule);
          return true;
        }

        if (IdeRemoting.getInstance().getConfigurations().getRemoteServersForModule(ideModule).isEmpty()) {
          showNoActiveRemoteServersDialog(intellijModule);
          return true;
        }
        return false;
      }

      // Both Cancel and closing the dialog still open the facet normally, so dismissing it never
      // blocks editing.
      private void showNoRemoteServersDialog(Module module) {
        Runnable openFacetNormally = getOpenFacetNormallyRunnable(module);
        Runnable openRemoteServersList = getOpenRemoteServersListRunnable(module.getProject());

        String title = "JRebel remote server missing";
        String message = "<html>Press <b>Add server</b> to define a new server for the whole workspace (recommended).</html>";

        MultiButtonDialog.ButtonAction button1 = new MultiButtonDialog.ButtonAction("Cancel", openFacetNormally);
        MultiButtonDialog.ButtonAction button2 = new MultiButtonDialog.ButtonAction("Add server", openRemoteServersList);
        showDialog(title, message, module, button1, button2, null, openFacetNormally);
      }

      private void showNoActiveRemoteServersDialog(Module module) {
        Runnable openFacetNormally = getOpenFacetNormallyRunnable(module);
        Runnable openRemoteServersList = getOpenRemoteServersListRunnable(module.getProject());
        // The flag is set before the facet opens so that the remote servers tab sees it on this
        // very opening.
        Runnable openWithExplicitServerSelection = () -> {
          RemoteServersSubTab.selectExplicitOptionOnNextOpen(module);
          JRebelFacetAction.createAndOpenFacet(module);
        };

        String title = "JRebel remote server missing";
        String message = "<html>Press <b>Enable for workspace</b> to enable remote servers for the whole workspace.<br><br>" +
            "Press <b>Select for module</b> to select remote servers for this module specifically.<br>&nbsp;</html>";

        MultiButtonDialog.ButtonAction button1 = new MultiButtonDialog.ButtonAction("Cancel", openFacetNormally);
        MultiButtonDialog.ButtonAction button2 = new MultiButtonDialog.ButtonAction("Enable for workspace", openRemoteServersList);
        MultiButtonDialog.ButtonAction button3 = new MultiButtonDialog.ButtonAction("Select for module", openWithExplicitServerSelection);

        showDialog(title, message, module, button1, button2, button3, openFacetNormally);
      }

      private Runnable getOpenFacetNormallyRunnable(Module module) {
        return () -> JRebelFacetAction.createAndOpenFacet(module);
      }

      private Runnable getOpenRemoteServersListRunnable(Project project) {
        return () -> ShowSettingsUtil.getInstance().showSettingsDialog(project, RemoteServersConfigurable.class);
      }

      // button3 is null for the two-button variant; cancelAction runs when the dialog is dismissed
      // without choosing a button.
      private void showDialog(String title, String message, com.intellij.openapi.module.Module module,
          MultiButtonDialog.ButtonAction button1, MultiButtonDialog.ButtonAction button2,
          MultiButtonDialog.ButtonAction button3, Runnable cancelAction) {
        Icon warningIcon = Messages.getWarningIcon();
        Image titleImage = RebelImage.PYRAMID_CLOUD.getImage();

        MultiButtonDialog dialog = new MultiButtonDialog(title, message, warningIcon, titleImage,
            button1, button2, button3, cancelAction);

        // The dialog is parented to the frame of the module's project.
        dialog.showDialog(WindowManager.getInstance().getFrame(module.getProject()));
      }
    };
    addMouseListener(mouseAdapter);
    addMouseMotionListener(mouseAdapter);
    // The adapter is added as both mouse and motion listener on the table, but only as a motion
    // listener on the header, so header clicks are not handled here.
    getTableHeader().addMouseMotionListener(mouseAdapter);

    // Despite the name, this is the font line height in pixels. For example, with 16 px the rows
    // and the header are 32 px high, and the checkbox columns are at least 32 px wide.
    int fontSize = getFontMetrics(getFont()).getHeight();

    Checkbox checkBox = new Checkbox();
    // An AWT Checkbox is created only to measure its preferred width; the wider of that and two
    // line heights is used.
    int checkBoxWidth = Math.max(fontSize * 2, (int) Math.round(checkBox.getPreferredSize().getWidth()));

    getColumnModel().setColumnSelectionAllowed(false);
    getTableHeader().setReorderingAllowed(false);
    getTableHeader().setResizingAllowed(false);
    setRowSelectionAllowed(true);

    // Capping columns 1 and 2 leaves all remaining width to column 0; the model must have at least
    // three columns.
    getColumnModel().getColumn(1).setPreferredWidth(checkBoxWidth);
    getColumnModel().getColumn(1).setMaxWidth(checkBoxWidth);
    getColumnModel().getColumn(2).setPreferredWidth(checkBoxWidth);
    getColumnModel().getColumn(2).setMaxWidth(checkBoxWidth);

    // Table header height
    getTableHeader().setPreferredSize(new Dimension(100, fontSize * 2));
    getTableHeader().setCursor(Cursor.getDefaultCursor());

    // Table row height
    setRowHeight(fontSize * 2);

    // Module entries get the renderer that draws the Edit hotspot the mouse adapter tests for.
    setDefaultRenderer(ModuleEntry.class, new JRebelModulesTableCellRenderer());
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setShowGrid(true);

    // When the look and feel gives no grid color, the default is kept and only a log line is
    // written.
    Color c = UIUtil.getTableGridColor();
    if (c != null) {
      setGridColor(c);
    } else {
      log.info("Table.gridColor missing");
    }
    setRowSelectionAllowed(true);

    // Starts with the same blank text that showMessage restores when a message is cleared.
    infoLabel = new JLabel("   ", SwingConstants.LEFT);
    infoLabel.setOpaque(false);
    infoLabel.setForeground(new JBColor(0x4492db, 0x95c23d));
    infoLabel.setHorizontalAlignment(SwingConstants.LEFT);
    infoLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

    JPanel messagePanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    // The very large weight gives the label all the extra horizontal space in the panel.
    gbc.weightx = 10000;
    gbc.weighty = 1.0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    messagePanel.add(infoLabel, gbc);
    infoLabel.setText("   ");

    getColumnModel().getColumn(0).setHeaderRenderer(
        new JRebelModulesTableHeaderRenderer(messagePanel)
    );
    getColumnModel().getColumn(1).setHeaderRenderer(
        new JRebelModulesTableHeaderRenderer(RebelImage.PYRAMID_JR.getIcon(), "Enable or disable JRebel. Generates rebel.xml.")
    );
    getColumnModel().getColumn(2).setHeaderRenderer(
        new JRebelModulesTableHeaderRenderer(RebelImage.PYRAMID_CLOUD.getIcon(), "Enable or disable remote server support. Generates or removes rebel-remote.xml.")
    );

    // disable selection for second and third cell
    getSelectionModel().addListSelectionListener((event) -> {
      // Keeps the selection on column 0. The changeSelection call fires this listener again, but
      // then the column is 0, so it stops.
      int column = getSelectedColumn();
      if (column >= 0 && column != 0) {
        changeSelection(getSelectedRow(), 0, false, false);
      }
    });
    // The listener is registered here and removed in dispose, which runs when the plugin service
    // is disposed.
    IdeRemoting.getInstance().getConfigurations().addListener(configurationsListener);
    Disposer.register(ApplicationManager.getApplication().getService(JRebelIdeaPlugin.class), this);
  }

  @Override
  public void showMessage(final String text, final long millisecondsDelay) {
    // The label update and the header repaint run through SwingUtils.safeSwingOperation; a null
    // text clears the message.
    SwingUtils.safeSwingOperation(new Runnable() {
      @Override
      public void run() {
        if (text == null) {
          infoLabel.setText("   ");
        } else {
          infoLabel.setText(text);
        }
        // Because the label sits in the header, the header has to be resized and repainted rather
        // than the table body.
        getTableHeader().resizeAndRepaint();

        if (text != null) {
          TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
              if (activeTask.get() == this) {
                showMessage(null, 0);
              }
            }
          };

          // activeTask is set before scheduling, so the identity check in the task always sees its
          // own task or a newer one. Timer.schedule rejects a negative delay.
          activeTask.set(timerTask);
          timer.schedule(timerTask, millisecondsDelay);
        }
      }
    });
  }

  @Override
  public void repaintModuleInfo(Module module) {
    // The module argument is ignored; the whole table is repainted.
    repaint();
  }

  @NotNull
  public Optional<com.intellij.openapi.module.Module> getSelectedModule() {
    int selectedRow = getSelectedRow();
    if (selectedRow == -1) {
      return Optional.empty();
    }
    // The view row is converted to a model index, so sorting or filtering cannot map it to the
    // wrong entry.
    JRebelModulesTableModel model = (JRebelModulesTableModel) getModel();
    ModuleEntry entry = model.getObjectAt(convertRowIndexToModel(selectedRow));
    // The GROUP_OPS row has no module, so it yields an empty result, which disables the toolbar
    // actions.
    if (entry == ModuleEntry.GROUP_OPS) {
      return Optional.empty();
    }

    return Optional.of(entry.getModule());
  }

  @Override
  public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
    Component component = super.prepareRenderer(renderer, row, column);
    // renderer components are reused between cells, so the enabled state is set for every checkbox cell
    if (component instanceof JCheckBox) {
      // The column index here is a view index; since header reordering is disabled, it matches the
      // model column of the remote-support checkboxes.
      if (column == 2) {
        JRebelModulesTableModel model = (JRebelModulesTableModel) getModel();
        component.setEnabled(model.isRemotingAvailable());
      } else {
        component.setEnabled(true);
      }
    }
    return component;
  }

  @Override
  public void dispose() {
    // The timer is cancelled first so that no clearing task runs after the table is gone, then the
    // listener is removed and the model is disposed.
    timer.cancel();
    IdeRemoting.getInstance().getConfigurations().removeListener(configurationsListener);
    ((JRebelModulesTableModel) getModel()).dispose();
  }
}
