package com.talnolio.javarebel.idea.plugin.facet.tabs;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.util.ui.JBUI;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;

/**
 * The facet's "General" page: how rebel.xml is generated (IDE or build tool), where it goes (the
 * standard folder or a custom one), whether its paths are relative, and a link to open it. Every
 * change goes to the controller, which keeps the model; apply runs in the background and reports
 * through the status line.
 */
class GeneralSubTab extends AbstractSubTab {

  private final GeneralSubTabModel model;
  private final GeneralSubTabController controller;

  private final JPanel root = new JPanel();
  private final JRadioButton ideGeneration = new JRadioButton("Generate rebel.xml in the IDE");
  private final JRadioButton externalGeneration = new JRadioButton("Generate rebel.xml with the build tool (Maven or Gradle plugin)");
  private final JCheckBox useCustomPath = new JCheckBox("Use a custom rebel.xml folder (relative to the module)");
  private final JTextField customPath = new JTextField(30);
  private final JButton restoreDefaultPath = new JButton("Default");
  private final JCheckBox useRelativePaths = new JCheckBox("Use paths relative to the module in rebel.xml");
  private final JButton openRebelXml = new JButton("Open rebel.xml");
  private final JLabel customPathStatus = new JLabel();
  private final JLabel generationStatus = new JLabel();
  /**
   * True while updateFromModel writes the widgets. customPath.setText fires document events, and
   * this flag stops them from being sent back to the controller as user edits.
   */
  private boolean updating;

  /**
   * buildUi must run before updateFromModel so the widgets exist when they are filled in. The
   * controller already exists when the first event can arrive.
   */
  GeneralSubTab(GeneralSubTabModel model) {
    super(model.getModuleDataDto());
    this.model = model;
    this.controller = new GeneralSubTabController(model);
    buildUi();
    updateFromModel();
  }

  private void buildUi() {
    root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
    root.setBorder(JBUI.Borders.empty(10, 10, 10, 10));
    ButtonGroup group = new ButtonGroup();
    group.add(ideGeneration);
    group.add(externalGeneration);
    root.add(ideGeneration);
    root.add(externalGeneration);
    root.add(useCustomPath);
    JPanel pathRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    pathRow.add(customPath);
    pathRow.add(restoreDefaultPath);
    root.add(pathRow);
    root.add(customPathStatus);
    root.add(useRelativePaths);
    JPanel openRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    openRow.add(openRebelXml);
    root.add(openRow);
    root.add(generationStatus);

    // Every model change goes through change(). It ignores events raised while updating and then
    // redraws all widgets from the model.
    ideGeneration.addActionListener(e -> change(() -> controller.setRebelXmlGenerationType(GeneralSubTabModel.RebelXmlGenerationType.IDE_GENERATION)));
    externalGeneration.addActionListener(e -> change(() -> controller.setRebelXmlGenerationType(GeneralSubTabModel.RebelXmlGenerationType.EXTERNAL_GENERATION)));
    useCustomPath.addActionListener(e -> change(() -> controller.setUseCustomRebelXmlPath(useCustomPath.isSelected())));
    useRelativePaths.addActionListener(e -> change(() -> controller.setUseRelativePathsInXml(useRelativePaths.isSelected())));
    restoreDefaultPath.addActionListener(e -> change(controller::restoreCustomXmlPathToDefault));
    // This is not wrapped in change(), so opening the file neither checks the updating flag nor
    // refreshes the widgets.
    openRebelXml.addActionListener(e -> controller.openRebelXmlFile());
    customPath.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        pathEdited();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        pathEdited();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        pathEdited();
      }
    });
  }

  /**
   * A typed path goes to the controller and refreshes only the status labels. The text field is
   * not rewritten while the user types, so the caret stays where it is.
   */
  private void pathEdited() {
    if (!updating) {
      controller.setCustomRebelXmlPath(customPath.getText());
      showStatus();
    }
  }

  private void change(Runnable action) {
    if (!updating) {
      action.run();
      updateFromModel();
    }
  }

  private void updateFromModel() {
    updating = true;
    try {
      boolean ide = model.getRebelXmlGenerationType() == GeneralSubTabModel.RebelXmlGenerationType.IDE_GENERATION;
      ideGeneration.setSelected(ide);
      externalGeneration.setSelected(!ide);
      useCustomPath.setSelected(model.isUseCustomRebelXmlPath());
      // The text is replaced only when it differs. setText fires a remove and an insert and moves
      // the caret, even for an identical value.
      if (!customPath.getText().equals(model.getCustomRebelXmlPath())) {
        customPath.setText(model.getCustomRebelXmlPath());
      }
      useRelativePaths.setSelected(model.isUseRelativePathsInXml());
      // Nothing can be edited while JRebel is off for the module or an apply is running.
      boolean enabled = model.isRebelEnabled() && !model.isApplyInProgress();
      ideGeneration.setEnabled(enabled);
      externalGeneration.setEnabled(enabled);
      useCustomPath.setEnabled(enabled);
      // The path field and the Default button work only when a custom folder is chosen.
      customPath.setEnabled(enabled && model.isUseCustomRebelXmlPath());
      restoreDefaultPath.setEnabled(enabled && model.isUseCustomRebelXmlPath());
      // Relative paths can be set only when the IDE generates rebel.xml.
      useRelativePaths.setEnabled(enabled && ide);
      openRebelXml.setEnabled(enabled);
    } finally {
      updating = false;
    }
    // This runs outside the updating block because the status labels fire no listeners.
    showStatus();
  }

  private void showStatus() {
    show(customPathStatus, model.getCustomRebelXmlPathMessage());
    show(generationStatus, model.getRebelXmlGenerationMessage());
  }

  private static void show(JLabel label, GeneralSubTabModel.StatusMessage message) {
    label.setText(message.getMessage());
    // A null foreground makes the label use its parent's color again after an error.
    label.setForeground(message.isError() ? Color.RED : null);
    // An empty message hides the label. getMessage must not return null, or isEmpty throws.
    label.setVisible(!message.getMessage().isEmpty());
  }

  @Override
  boolean isModified() {
    return controller.isModified();
  }

  @Override
  void validate() throws ConfigurationException {
    controller.validate();
  }

  @Override
  void apply(boolean rebelEnabled) throws ConfigurationException {
    controller.setRebelEnabled(rebelEnabled);
    // The listener's callbacks come from the background apply. Each one queues its UI work on the
    // Swing event thread through later().
    controller.apply(false, new GeneralSubTabController.BackgroundApplyListener() {
      @Override
      public void preApply() {
        later(() -> {
          model.setApplyInProgress(true);
          updateFromModel();
        });
      }

      @Override
      public void preGeneration() {
        // Refreshes the widgets from the model before rebel.xml is generated.
        later(GeneralSubTab.this::updateFromModel);
      }

      @Override
      public void onSuccess() {
        later(() -> {
          model.setApplyInProgress(false);
          updateFromModel();
        });
      }

      @Override
      public void onException(Exception e) {
        later(() -> {
          model.setApplyInProgress(false);
          // String.valueOf shows a null exception message as "null" instead of failing.
          model.setRebelXmlGenerationMessage(GeneralSubTabModel.StatusMessage.errorMessage(String.valueOf(e.getMessage())));
          updateFromModel();
        });
      }
    });
    // Refreshes at once. The in-progress state shows only when the update queued by preApply runs.
    updateFromModel();
  }

  private static void later(Runnable r) {
    SwingUtilities.invokeLater(r);
  }

  @NotNull
  @Override
  JComponent getComponent() {
    return root;
  }

  @NotNull
  @Override
  String getTitle() {
    return "General";
  }

  @Override
  void refreshVisuals(boolean rebelEnabled) {
    // The controller is told only when the flag differs from the model.
    if (model.isRebelEnabled() != rebelEnabled) {
      controller.setRebelEnabled(rebelEnabled);
    }
    updateFromModel();
  }

  @Override
  void reset(boolean rebelEnabled) {
    controller.reset(rebelEnabled);
    updateFromModel();
  }
}
