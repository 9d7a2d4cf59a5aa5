/*
 * Builds the settings panel for remote servers: a table of server entries with add and remove
 * buttons, a sync-on-build checkbox, intro text with a manual link, and an info block. The table
 * edits copies of the configured servers, so nothing reaches the shared configuration until
 * apply() replaces the server list and stores the checkbox, while reset() reloads fresh copies.
 * The column classes and ItemEditor plug into the platform table editor, and the checkbox, the
 * sync column, dialog edits, clones and deletes all set one shared modified flag that apply() and
 * reset() clear. Reflection reaches into the table editor to wrap its remove action with a
 * confirmation dialog and trim its toolbar.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.ui.Messages;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.table.TableView;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Function;
import com.intellij.util.Producer;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.table.TableModelEditor;
import com.talnolio.javarebel.idea.plugin.settings.dialog.JRebelDialogWrapper;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.configuration.RemoteIdeStorageHelper;
import com.talnolio.jrebel.remoting.util.RemoteServersDialogUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class RemoteServersEditor {

  private static final String REMOTE_SERVER_MANUAL_URL = "https://manuals.jrebel.com/jrebel/remoteserver/index.html";

  private static final Log log = Log.getInstance(RemoteServersEditor.class);

  private JPanel rootComponent;
  private JPanel tablePanel;
  private JCheckBox synchronizeOnBuildCheckBox;
  private JPanel nextPanel;
  private JLabel introLabel;
  private JLabel linkPromptLabel;
  private JHyperLabel linkLabel;
  private JLabel selectServersLabel;
  private JPanel enterpriseInfo;
  private JEditorPane alreadyUsingJRebelEditorPane;

  /**
   * Single dirty flag read by isModified(); set from the checkbox listener, the table DELETE
   * listener, SyncEnabledColumn.setValue, ItemEditor.edit and ItemEditor.clone, and cleared only
   * by apply() and reset().
   */
  private boolean isModifiedByEditor = false;

  private final TableModelEditor<RemoteServerConfiguration> serversEditor;

  public RemoteServersEditor() {
    // Must run first: every Swing field below is null until setupUi() creates it.
    setupUi();

    // The table works on copies, so edits in the panel leave the live configuration untouched
    // until apply().
    List<RemoteServerConfiguration> servers = makeIdeRemotingServersListCopy();
    final ColumnInfo[] columns = new ColumnInfo[]{
      new SyncEnabledColumn(), new ServerUrlColumn(), new ServerNameColumn(), new StatusColumn()
    };
    // ItemEditor gets a supplier of the table's current items rather than a snapshot, so the
    // dialog it opens sees rows added or removed since construction.
    serversEditor = new TableModelEditor<>(servers, columns, new ItemEditor(this::getServers), "No remote servers");
    serversEditor.disableUpDownActions();
    // Only deletions are caught here; adds and edits set the flag through ItemEditor, and sync
    // toggles through SyncEnabledColumn.
    serversEditor.getModel().addTableModelListener(new TableModelListener() {
      @Override
      public void tableChanged(TableModelEvent e) {
        if (e.getType() == TableModelEvent.DELETE) {
          isModifiedByEditor = true;
        }
      }
    });
    // Needs serversEditor assigned above, since it reads fields out of that instance by
    // reflection.
    addServersEditorComponent();

    synchronizeOnBuildCheckBox.setSelected(RemoteIdeStorageHelper.isSyncOnBuild());
    synchronizeOnBuildCheckBox.addActionListener(e -> isModifiedByEditor = true);

    introLabel.setText("<html>When developing in virtual machines, on cloud platforms and other remote servers, add the host/IP and port information of the server below. This enables the JRebel IDE plugin to communicate with the JRebel agent running on the server, allowing your changes to sync over the network to the remote server in order to apply the changes made locally.</html>");
    linkPromptLabel.setText("<html>For more information see</html>");
    linkLabel.setText(REMOTE_SERVER_MANUAL_URL);
    linkLabel.setLink(REMOTE_SERVER_MANUAL_URL);
    selectServersLabel.setText("<html>Select servers for JRebel synchronization. These servers will be used for projects configured the with option <b>Use all active remote servers</b>. Alternatively, you can select specific remote servers for each project from project settings.</html>");

    // Without this property the HTML pane ignores the component font, so the font copied from
    // introLabel on the next line would not show.
    alreadyUsingJRebelEditorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    alreadyUsingJRebelEditorPane.setFont(introLabel.getFont());
    alreadyUsingJRebelEditorPane.setBackground(introLabel.getBackground());
    alreadyUsingJRebelEditorPane.addHyperlinkListener(e -> {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        String url = e.getURL().toString();
        // Opens the link off the event thread so a slow browser launch cannot freeze the UI; as a
        // daemon the thread cannot keep the JVM alive.
        Thread thr = new Thread(() -> BrowserUtil.silentOpenLink(url), "jrebel-open-link");
        thr.setDaemon(true);
        thr.start();
      }
    });
  }

  /**
   * Copies every configured server via makeCopy() into a new ArrayList, giving the table a mutable
   * list that shares no entries with the stored configuration.
   */
  private static List<RemoteServerConfiguration> makeIdeRemotingServersListCopy() {
    return IdeRemoting
      .getInstance()
      .getConfigurations()
      .getInstanceServers()
      .stream()
      .map(c -> c.makeCopy())
      .collect(Collectors.toCollection(ArrayList::new));
  }

  /**
   * Wraps the table editor's remove action with a confirmation and adds the table to tablePanel.
   * If any of the three fields cannot be read, the method logs them and returns early, and
   * tablePanel stays empty with no table shown.
   */
  private void addServersEditorComponent() {
    // The true flag enables the fallback lookup by field type when no field has the name "table".
    TableView<RemoteServerConfiguration> table = reflectionReadField(serversEditor, "table", TableView.class, true);
    ToolbarDecorator toolbarDecorator = reflectionReadField(serversEditor, "toolbarDecorator", ToolbarDecorator.class, true);
    // Read without the type fallback: a field whose type name matches AnActionButtonRunnable
    // exactly would be too ambiguous to pick blindly.
    AnActionButtonRunnable originalMyRemoveAction =
      reflectionReadField(toolbarDecorator, "myRemoveAction", AnActionButtonRunnable.class);
    if (table == null || toolbarDecorator == null || originalMyRemoveAction == null) {
      log.info("table " + table);
      log.info("toolbarDecorator " + toolbarDecorator);
      log.info("originalMyRemoveAction " + originalMyRemoveAction);
      return;
    }

    AnActionButtonRunnable myRemoveAction = new AnActionButtonRunnable() {
      @Override
      public void run(AnActionButton t) {
        log.info("RemoveAction.run() {}", t);

        boolean validationResult = false;
        // With single selection set below, getSelectedObject() returns the one chosen row, or null
        // when nothing is selected, in which case nothing is removed.
        Object selectedObject = table.getSelectedObject();
        log.info("selected element: {}", selectedObject);
        if (selectedObject != null) {
          validationResult = showWarning((RemoteServerConfiguration) selectedObject);
          log.info("remote server removal validation result: {}", validationResult);
        }
        if (validationResult) {
          // Runs the remove action the decorator held before the swap, so the actual row removal
          // (and the DELETE event that sets the flag) happens only after confirmation.
          originalMyRemoveAction.run(t);
        }
      }
    };

    // Done before createComponent() below, so the component it builds picks up the wrapped action.
    toolbarDecorator.setRemoveAction(myRemoveAction);

    // The confirmation only checks the single selected object, so removing several rows at once
    // would skip it for the others.
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); //don't allow multiselect

    // remove extra actions, only leaving +/- (add/remove) buttons
    JComponent createComponentResult = serversEditor.createComponent();

    // The list is cleared in place when found; if it is absent or of another type, nothing is
    // cleared.
    @SuppressWarnings("unchecked")
    List<AnActionButton> myExtraActions = reflectionReadField(toolbarDecorator, "myExtraActions", List.class);
    if (myExtraActions != null) {
      log.debug("emptying extra actions list with itemcount " + myExtraActions.size());
      myExtraActions.clear();
    }

    tablePanel.add(createComponentResult);
  }

  @Nullable
  private static <T> T reflectionReadField(Object o, String name, Class<T> type) {
    return reflectionReadField(o, name, type, false);
  }

  @Nullable
  private static <T> T reflectionReadField(Object o, String name, Class<T> type, boolean checkForObfuscatedFieldNames) {
    if (o == null) {
      return null;
    }

    Object val;
    try {
      Class<?> cls = o.getClass();
      Field f = null;
      try {
        // The true argument forces access on non-public fields; FieldUtils also searches
        // superclasses and interfaces for the name.
        f = FieldUtils.getField(cls, name, true);
      } catch (IllegalArgumentException e) {
        // fall through to the lookup by field type below
      }
      if (f == null && checkForObfuscatedFieldNames) {
        Field[] allFields = cls.getDeclaredFields();
        for (Field field : allFields) {
          log.trace("field {} with type {}", field.getName(), field.getType().getName());
          if (field.getType().getName().equals(type.getName())) {
            f = field;
            f.setAccessible(true);
            break;
          }
        }
      }
      if (f == null) {
        return null;
      }

      val = f.get(o);
      // Guards the unchecked cast below: a value of the wrong type yields null instead of a later
      // ClassCastException.
      if (val == null || !type.isAssignableFrom(val.getClass())) {
        return null;
      }
    } catch (IllegalAccessException | IllegalArgumentException | SecurityException e) {
      return null;
    }
    @SuppressWarnings("unchecked")
    T ret = (T) val;
    return ret;
  }

  /**
   * Returns true only when the user confirms deleting server; the dialog itself is built here with
   * no parent component and a warning icon, while the message text and the decision come from
   * RemoteServersDialogUtil.
   */
  private boolean showWarning(@NotNull RemoteServerConfiguration server) {
    RemoteServersDialogUtil.DeletionConfirmationDisplayer displayer = new RemoteServersDialogUtil.DeletionConfirmationDisplayer() {
      @Override
      public boolean showDialogAndGetResult(String title, String message) {
        JRebelDialogWrapper jRebelDialogWrapper =
          new JRebelDialogWrapper(null, title, message, "OK", Messages.getWarningIcon());
        return jRebelDialogWrapper.showAndGet();
      }
    };
    return RemoteServersDialogUtil.confirmDeletingServer(IdeRemoting.getInstance(), server, false, displayer);
  }

  public JPanel getRootComponent() {
    return rootComponent;
  }

  /**
   * True once any change path has set the flag, even if the user has since undone the change by
   * hand.
   */
  public boolean isModified() {
    return isModifiedByEditor;
  }

  public void apply() {
    // Hands the table's current items to the configuration; the checkbox is stored after the
    // server list.
    IdeRemoting.getInstance().getConfigurations().replaceInstanceServers(getServers());
    RemoteIdeStorageHelper.setSyncOnBuild(synchronizeOnBuildCheckBox.isSelected());
    isModifiedByEditor = false;
  }

  public void reset() {
    // Loads new copies from the configuration, discarding any in-panel edits along with the
    // modified flag.
    serversEditor.reset(makeIdeRemotingServersListCopy());
    synchronizeOnBuildCheckBox.setSelected(RemoteIdeStorageHelper.isSyncOnBuild());
    isModifiedByEditor = false;
  }

  @NotNull
  private List<RemoteServerConfiguration> getServers() {
    return serversEditor.getModel().getItems();
  }

  /**
   * Non-static so setValue() can set the outer modified flag; editable, unlike the other three
   * columns.
   */
  private class SyncEnabledColumn extends TableModelEditor.EditableColumnInfo<RemoteServerConfiguration, Boolean> {

    private SyncEnabledColumn() {
      // Empty header text: the column shows only checkboxes, with getTooltipText() supplying the
      // hint.
      super("");
    }

    @Override
    public Boolean valueOf(RemoteServerConfiguration server) {
      return server.isSyncEnabled();
    }

    @Override
    public void setValue(RemoteServerConfiguration server, Boolean enabled) {
      isModifiedByEditor = true;
      // Writes straight into the row's object, which is a copy until apply() hands the list to the
      // configuration.
      server.setSyncEnabled(enabled);
    }

    @Override
    public Class<?> getColumnClass() {
      // Boolean column class makes the Swing table render and edit the cell as a checkbox.
      return Boolean.class;
    }

    @Nullable
    public String getTooltipText() {
      return "Enable JRebel synchronization";
    }
  }

  private static class ServerUrlColumn extends ColumnInfo<RemoteServerConfiguration, URI> {

    private ServerUrlColumn() {
      super("Server URL");
    }

    @Override
    public URI valueOf(RemoteServerConfiguration server) {
      return server.getUrl();
    }

  }

  private static class ServerNameColumn extends ColumnInfo<RemoteServerConfiguration, String> {

    private ServerNameColumn() {
      super("Server name");
    }

    @Override
    public String valueOf(RemoteServerConfiguration server) {
      return server.getName();
    }

  }

  private static class StatusColumn extends ColumnInfo<RemoteServerConfiguration, String> {

    private StatusColumn() {
      super("Status");
    }

    @Override
    public String valueOf(RemoteServerConfiguration server) {
      // Shows the status description text; a server whose getStatus() returns null would throw
      // here.
      return server.getStatus().getDescription();
    }

  }

  private class ItemEditor implements TableModelEditor.DialogItemEditor<RemoteServerConfiguration> {

    /**
     * Supplier of the table's live item list, passed through to RemoteServerSettingsDialog on each
     * edit.
     */
    private final Producer<List<RemoteServerConfiguration>> allServers;

    private ItemEditor(Producer<List<RemoteServerConfiguration>> allServers) {
      this.allServers = allServers;
    }

    @Override
    public void edit(@NotNull RemoteServerConfiguration server,
                     @NotNull Function<? super RemoteServerConfiguration, ? extends RemoteServerConfiguration> mutator,
                     boolean isAdd) {
      // isAdd tells the dialog whether server is a new row or an existing one.
      RemoteServerSettingsDialog dialog = new RemoteServerSettingsDialog(rootComponent, allServers, server, isAdd);
      // On cancel nothing is copied, the mutator is not called and the modified flag keeps its
      // value.
      if (dialog.showAndGet()) {
        dialog.copyChangesTo(server);
        // The same edited object is passed on, so the row keeps its identity rather than being
        // replaced by a new instance.
        mutator.fun(server);
        isModifiedByEditor = true;
      }
    }

    @Override
    public void applyEdited(@NotNull RemoteServerConfiguration oldItem, @NotNull RemoteServerConfiguration newItem) {
      // don't do anything here, changes already applied by caller
      log.debug("RemoteServersEditor.ItemEditor.applyEdited() oldItem=" + oldItem + " newItem=" + newItem);
    }

    @NotNull
    @Override
    public Class<RemoteServerConfiguration> getItemClass() {
      return RemoteServerConfiguration.class;
    }

    /**
     * Copies given <code>item</code>
     *
     * @param item             config to clone
     * @param forInPlaceEditing whether the copy is made for in-place editing
     * @return clone of <code>item</code>
     */
    @Override
    public RemoteServerConfiguration clone(@NotNull RemoteServerConfiguration item, boolean forInPlaceEditing) {
      log.debug("RemoteServersEditor.ItemEditor.clone() forInPlaceEditing=" + forInPlaceEditing + " server[" + item + "]");
      // Any clone request by the table editor counts as a modification, whether or not the copy is
      // later changed.
      isModifiedByEditor = true;
      return item.makeCopy();
    }

    @Override
    public boolean isUseDialogToAdd() {
      return true;
    }
  }

  /**
   * Builds nextPanel before the rest of the layout; setupUi() adds it to panel3 and would fail
   * with a null component otherwise.
   */
  private void createUIComponents() {
    nextPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
    nextPanel.add(new JLabel("Next \u2192 review module settings on JRebel panel"));
  }


  /**
   * Lays out the root as a BorderLayout with a 20-pixel vertical gap: north holds intro text, the
   * link row and the select label in column 0 with spacers in column 1; centre holds tablePanel;
   * south holds the checkbox, nextPanel and the info block. Placeholder texts set here are
   * replaced by the constructor.
   */
  private void setupUi() {
    createUIComponents();

    rootComponent = new JPanel();
    rootComponent.setLayout(new BorderLayout(0, 20));

    final JPanel panel1 = new JPanel();
    // Three rows by two columns; -1 gaps leave the layout manager's default spacing.
    panel1.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
    rootComponent.add(panel1, BorderLayout.NORTH);

    final Spacer spacer1 = new Spacer();
    panel1.add(spacer1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
      GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));

    selectServersLabel = new JLabel();
    selectServersLabel.setName("rebel.label.select.servers");
    selectServersLabel.setText("Select servers for JRebel synchronization");
    panel1.add(selectServersLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

    introLabel = new JLabel();
    introLabel.setText("When developing in virtual machines");
    panel1.add(introLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

    final Spacer spacer2 = new Spacer();
    panel1.add(spacer2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
      GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));

    final Spacer spacer3 = new Spacer();
    panel1.add(spacer3, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
      GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));

    // Puts the prompt label and link side by side in row 1 of panel1.
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

    linkPromptLabel = new JLabel();
    linkPromptLabel.setText("For more information see");
    panel2.add(linkPromptLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
      GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
      null));

    linkLabel = new JHyperLabel();
    // The constructor sets this text again from REMOTE_SERVER_MANUAL_URL and also sets the link
    // target.
    linkLabel.setText("https://manuals.jrebel.com/jrebel/remoteserver/index.html");
    panel2.add(linkLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL,
      GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null,
      null, null));

    // Left empty here; addServersEditorComponent() adds the table component later.
    tablePanel = new JPanel();
    tablePanel.setLayout(new BorderLayout(0, 0));
    tablePanel.setName("rebel.spanel.servers");
    rootComponent.add(tablePanel, BorderLayout.CENTER);

    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), -1, -1));
    rootComponent.add(panel3, BorderLayout.SOUTH);

    synchronizeOnBuildCheckBox = new JCheckBox();
    synchronizeOnBuildCheckBox.setName("rebel.flag.synchro.on.build");
    synchronizeOnBuildCheckBox.setText("Synchronize on build");
    // Column span of 4 lets the checkbox take the full width of panel3.
    panel3.add(synchronizeOnBuildCheckBox, new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_WEST,
      GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));

    panel3.add(nextPanel, new GridConstraints(1, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

     final JPanel panel5 = new JPanel();
    enterpriseInfo = panel5;
    // Five rows top to bottom: blank label, separator, blank label, heading, HTML pane; the blank
    // labels give vertical spacing.
    panel5.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel3.add(panel5, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JSeparator separator1 = new JSeparator();
    panel5.add(separator1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    JLabel label1 = new JLabel();
    label1.setText("<html><body><strong>JRebel Enterprise:</strong><html><body>");
    panel5.add(label1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JEditorPane editorPane1 = new JEditorPane();
    alreadyUsingJRebelEditorPane = editorPane1;
    this.alreadyUsingJRebelEditorPane.setContentType("text/html");
    editorPane1.setEditable(false);
    editorPane1.setText("<html>\n  <head>\n    \n  </head>\n  <body>\n    Already using JRebel in remote development environments? JRebel Enterprise \n    makes coding in the cloud even smoother by auto-registering JVMs, \n    surfacing environments in real time, and skipping full rebuilds with every \n    minor code change. <a href=\"https://www.jrebel.com/products/jrebel-enterprise\">Learn \n    More</a>\n  </body>\n</html>\n");
    // Preferred size of 150 by 50 keeps the wrapped HTML text from collapsing to one line.
    panel5.add(editorPane1, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 50), null));
    final JLabel label2 = new JLabel();
    label2.setText(" ");
    panel5.add(label2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label3 = new JLabel();
    label3.setText(" ");
    panel5.add(label3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same panel as getRootComponent().
    return rootComponent;
  }


}
