/*
 * Builds and runs an IntelliJ settings panel for the JRebel agent: which agent jar is used, the
 * agent log level and performance logging, usage-data consent, automatic compilation, the
 * rebel.xml generation mode and resetting blocked notifications. The constructor lays out the
 * Swing components, records itself in a static AtomicReference, wires listeners once, and then
 * loads current values from RebelSettingsService, JRebelConfiguration, MetricsConsent,
 * AutoCompileFeature and IdeInstance. The host calls isModified, checkConfig, save and reset to
 * compare, validate, write back or reload those values, and calls dispose to clear the static
 * reference. Background work (nightly download, module counting, bulk rebel.xml conversion) runs
 * off the event thread and reaches the UI again through that static reference, so callbacks that
 * arrive after dispose skip their UI updates.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.JBColor;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.EmbeddedAgents;
import com.talnolio.javarebel.idea.plugin.JRebelFileChooser;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.feature.autocompile.AutoCompileFeature;
import com.talnolio.javarebel.idea.plugin.settings.dialog.BulkExternalConvertDialog;
import com.talnolio.javarebel.idea.plugin.settings.dialog.JRebelDialogWrapper;
import com.talnolio.javarebel.idea.plugin.settings.listeners.ExploreFolderAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;
import com.talnolio.javarebel.idea.plugin.settings.state.RebelSettingsService;
import com.talnolio.javarebel.idea.plugin.util.PluginUtil;
import com.talnolio.javarebel.idea.plugin.xml.external.RebelXmlGenerationSource;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.StyleContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.AgentValidationUtil;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.JRebelJar;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.config.LogLevel;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.jrebel.client.nightly.NightlyDownloadManager;
import org.zeroturnaround.jrebel.client.nightly.NightlyDownloadState;
import org.zeroturnaround.jrebel.client.nightly.NightlyDto;
import org.zeroturnaround.jrebel.client.nightly.NightlyLookupListener;
import org.zeroturnaround.jrebel.client.nightly.NightlySetupListener;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationPermissions;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

/**
 * JRebel settings windows class.
 *
 */
public class AdvancedSettingsEditor {
  
  private static final Log log = Log.getInstance(AdvancedSettingsEditor.class);
  private JPanel rootComponent;
  private JButton showLogButton;
  private JCheckBox performanceLogSlowCheckBox;
  private JLabel helpWithSendingLogsLabel;
  private JRadioButton griffinAgentRadioButton;
  private JRadioButton standaloneRadioButton;
  private JLabel specifiedVersionLabel;
  private TextFieldWithBrowseButton jarField;
  private JLabel warningLabel;
  private JRadioButton fullDataButton;
  private JRadioButton anonymousDataButton;
  private JRadioButton noDataButton;
  private JLabel jrebelStorageDirectory;
  private JComboBox comboLogLevel;
  private JLabel resetBlockedNotificationsLabel;
  private JButton switchToLatestNightlyButton;
  private JButton upgradeToLatestStableButton;
  private JLabel moreInfoLabel;
  private JCheckBox enableIntelliJAutomaticCompilationCheckBox;
  private JPanel panelAutomaticCompilation;
  private JLabel ideExternalStatusLabel;
  private JLabel switchToExternalLink;
  private JLabel switchToIdeLink;
  private JCheckBox noAutoconvertCheckbox;
  @SuppressWarnings("unused")
  private JPanel ideExternalConfigPanel;
  /**
   * Links each consent state to its radio button so the buttons can be set from a state and read
   * back as one. It is filled in init, so selectCorrectState, selectState and
   * getMetricsButtonsState see an empty map if called before that.
   */
  private Map<MetricsConsent.State, JRadioButton> stateToButtonMap;
  /**
   * Holds the most recently constructed editor; the constructor sets it and dispose clears it. It
   * is static so the static nested listener classes and background tasks can find the live editor
   * without keeping a closed one reachable. If two editors are built, the later one replaces the
   * earlier.
   */
  private static final AtomicReference<AdvancedSettingsEditor> activeInstance = new AtomicReference<>();

  /**
   * The order matters: setupUI must run first because init and reInit dereference the component
   * fields, the map must exist before init fills it, and activeInstance must be set before init
   * starts background refreshes whose callbacks check it.
   */
  public AdvancedSettingsEditor() {
    setupUI();
    stateToButtonMap = new HashMap<>();
    activeInstance.set(this);
    init();
    reInit();
  }

  /**
   * Attaches listeners and fixed texts once per editor; reInit, which loads values, may run again
   * on each reset without adding duplicate listeners.
   */
  private void init() {
    // The browse button opens a chooser that starts at the file currently named in the text field;
    // the chooser's updateAction refreshes the version label when a file is picked, and the label
    // is refreshed again once the chooser returns.
    jarField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ActionListener updateAction = e1 -> updateAgentVersionLabel();
        // The flags allow choosing files and jars (treated as files), and exclude folders, jar
        // contents and multiple selection.
        FileChooserDescriptor fileChooserDescriptor = new FileChooserDescriptor(true, false, true, true, false, false);
        JRebelFileChooser.chooseFile(fileChooserDescriptor, jarField.getTextField(), updateAction, rootComponent, getFile(jarField.getTextField()));
        updateAgentVersionLabel();
      }
    });
    showLogButton.addActionListener(new ExploreFolderAction());

    // The storage label shows the user home directory from JRebelConfiguration; its click action,
    // set in createUIComponents, opens that same directory.
    jrebelStorageDirectory.setText(JRebelConfiguration.getUserHomeDir().toString());

    standaloneRadioButton.setToolTipText("Use a different jrebel.jar version or the nightly build.");

    // Both agent radio buttons share one listener, so switching either way enables or disables the
    // jar field and refreshes the version label and the nightly button.
    ActionListener listener = e -> updateExternalAgentLabelAndFieldState();
    standaloneRadioButton.addActionListener(listener);
    griffinAgentRadioButton.addActionListener(listener);

    setupNightlySwitchButtons();

    // These three entries must exist before selectCorrectState and setupListeners run, because
    // both read the map.
    stateToButtonMap.put(MetricsConsent.State.PERSONAL_METRICS, fullDataButton);
    stateToButtonMap.put(MetricsConsent.State.ANONYMOUS_METRICS, anonymousDataButton);
    stateToButtonMap.put(MetricsConsent.State.NO_METRICS, noDataButton);

    selectCorrectState();
    setupListeners();
    // The status label starts with placeholder text from setupUI and is replaced once the module
    // counts arrive asynchronously.
    updateIdeExternalStatusLabelAndButtons();
  }

  /**
   * Counts open modules by rebel.xml generation source on a pooled thread, keeping that lookup off
   * the event thread, builds a two-line HTML message, and posts the label update back with
   * invokeLater. The update is skipped when dispose has already cleared activeInstance, but the
   * label written is always this instance's.
   */
  private void updateIdeExternalStatusLabelAndButtons() {
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      RebelXmlGenerationSource.IdeExternalModules ideExternalModules = RebelXmlGenerationSource.getIdeExternalGenerationModules();
      int ideModules = ideExternalModules.getIdeGenerationModules().size();
      int externalModules = ideExternalModules.getExternalGenerationModules().size();
      String messagePart1 = createIdeExternalStatusLabelPart(ideModules, "JRebel IDE plugin");
      String messagePart2 = createIdeExternalStatusLabelPart(externalModules, "external"); 
      // For example, 1 IDE module and 3 external modules give "<strong>1 open module</strong> is
      // configured to use JRebel IDE plugin rebel.xml generation." and "<strong>3 open
      // modules</strong> are configured to use external rebel.xml generation." on two lines.
      String message = String.format("<html><body>%s<br/>%s</body></html>", messagePart1, messagePart2);
      ApplicationManager.getApplication().invokeLater(() -> {
        if (activeInstance.get() != null) {
          ideExternalStatusLabel.setText(message);
        }
      });
    });
  }

  /**
   * Only a count of exactly 1 takes the singular "module"/"is"; 0 and every larger count read
   * "modules"/"are", so 0 gives "0 open modules are".
   */
  private String createIdeExternalStatusLabelPart(int count, String generationType) {
    boolean single = count == 1;
    return String.format("<strong>%d open module%s</strong> %s configured to use %s rebel.xml generation.", count, single ? "" : "s", single ? "is" : "are", generationType);
  }

  /**
   * Only the personal-data button gets a listener. Selecting it while the stored consent is not
   * already personal asks MetricsConsent to show its consent dialog. The stored consent is not
   * changed on acceptance here; save writes whatever the buttons show.
   */
  private void setupListeners() {
    final JRadioButton button = stateToButtonMap.get(MetricsConsent.State.PERSONAL_METRICS);
    button.addActionListener(e -> {
      if (button.isSelected() && MetricsConsent.getState() != MetricsConsent.State.PERSONAL_METRICS) {
        MetricsConsent.DialogResultCallback callback = new MetricsConsent.DialogResultCallback() {
          @Override
          public void onResult(boolean result) {
            if (!result) {
              // A declined dialog puts the buttons back to the stored consent state, routed
              // through SwingUtils.safeSwingOperation like the other callback-driven UI updates in
              // this class.
              SwingUtils.safeSwingOperation(AdvancedSettingsEditor.this::selectCorrectState);
            }
          }
        };

        boolean dialogOpened = MetricsConsent.getInstance().showDialogIfPossible(callback);
        if (!dialogOpened) {
          // When no dialog could be shown, the anonymous state is written to MetricsConsent
          // immediately, before any save, and the buttons are reselected to match it.
          MetricsConsent.setState(MetricsConsent.State.ANONYMOUS_METRICS);
          selectCorrectState();
        }
      }
    });
  }

  /**
   * The nightly button works from the last cached lookup response; a null response means no build
   * information, so the button disables itself and hides the stable button instead of downloading.
   * Otherwise a confirmation dialog gates downloadNightly. Both buttons are set from what is known
   * now and again when the refresh answers or fails.
   */
  private void setupNightlySwitchButtons() {
    switchToLatestNightlyButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        NightlyDto dto = NightlyDownloadManager.getInstance().getLastResponse();
        if (dto == null) {
          log.error("Nightly download button was enabled when it shouldn't have been - disabling");
          setEnableSwitchToNightlyButton(NightlyDownloadManager.BUTTON_STATE_CANNOT_GET_BUILD_INFO);
          setBackToStableButtonsState(NightlyDownloadManager.StableButtonState.NOT_VISIBLE);
          return;
        }
        String message = NightlyDownloadManager.getInstance().getDownloadConfirmationTextForSwing(dto);
        Icon icon = Messages.getWarningIcon();
        JRebelDialogWrapper jRebelDialogWrapper = new JRebelDialogWrapper(null, "Switch to JRebel nightly build?", message, "OK", icon);
        boolean yes = jRebelDialogWrapper.showAndGet();
        if (yes) {
          downloadNightly();
        }
      }
    });
    // The stable-upgrade button hands off to PluginUtil.updatePluginToLatestStable with a null
    // argument.
    upgradeToLatestStableButton.addActionListener(e -> PluginUtil.updatePluginToLatestStable(null));
    updateUpgradeVersionButtonsState();
    // Whether the lookup succeeds or fails, both callbacks recompute the two buttons, so neither
    // is left in the state set before the lookup finished.
    NightlyDownloadManager.getInstance().refresh(new NightlyLookupListener() {
      public void gotResponse(NightlyDto dto) {
        updateUpgradeVersionButtonsState();
      }

      public void gotError() {
        updateUpgradeVersionButtonsState();
      }
    });
  }

  /**
   * Reads the saved settings, not the radio buttons, so an unsaved agent switch does not change
   * this result. In griffin mode the button is hidden; otherwise the manager compares the saved
   * external jar, which may be null when no path is stored, with the embedded jar.
   */
  private NightlyDownloadManager.StableButtonState getStableUpdateButtonState() {
    RebelSettingsService settings = RebelSettingsService.getInstance();
    if (settings.isGriffin()) {
      return NightlyDownloadManager.StableButtonState.NOT_VISIBLE;
    }
    File externalJRebelJar = getCurrentExternalAgentFile();
    File embeddedGriffinJar = JRebelIntegration.getInstance().getGriffinJRebel().getJRebelJar().getFile();
    return NightlyDownloadManager.getInstance().getStableUpdateButtonState(externalJRebelJar, embeddedGriffinJar);
  }

  /**
   * Puts the buttons into their in-progress states first, so a second download cannot be started
   * from the nightly button, then runs a cancellable background task. The task thread blocks on
   * the latch until the listener reports a terminal state, keeping the progress display open for
   * the whole download; an interrupt restores the thread's flag and ends the wait.
   */
  private void downloadNightly() {
    setEnableSwitchToNightlyButton(NightlyDownloadManager.BUTTON_STATE_DOWNLOAD_IN_PROGRESS);
    setBackToStableButtonsState(NightlyDownloadManager.StableButtonState.VISIBLE_DISABLED);
    // The third argument makes the task cancellable; the cancel flag reaches the download through
    // NightlySetupListenerImpl.isCancelled.
    ProgressManager.getInstance().run(new Task.Backgroundable(PluginUtil.guessCurrentProject(rootComponent), "Downloading nightly version of JRebel agent", true) {
      public void run(@NotNull ProgressIndicator progressIndicator) {
        progressIndicator.setIndeterminate(false);
        // The count of 1 is released once by whichever terminal state onStateChange sees first:
        // complete, cancelled, error or an unexpected state.
        CountDownLatch latch = new CountDownLatch(1);
        NightlyDownloadManager.getInstance().downloadLatest(new NightlySetupListenerImpl(latch, progressIndicator));
        try {
          latch.await();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    });
  }

  /**
   * On success the nightly button shows the already-latest state and the stable button stays
   * visible but disabled; on failure or cancellation both buttons are recomputed from the current
   * settings.
   */
  private void updateNightlyDownloadButtonOnFinish(boolean success) {
    if (success) {
      setEnableSwitchToNightlyButton(NightlyDownloadManager.BUTTON_STATE_ALREADY_LATEST);
      setBackToStableButtonsState(NightlyDownloadManager.StableButtonState.VISIBLE_DISABLED);
    } else {
      updateUpgradeVersionButtonsState();
    }
  }

  private void updateNightlyButtonState() {
    File externalAgent = getCurrentExternalAgentFile();
    // Both the enabled flag and the tooltip come from one call on the saved external agent path,
    // which may be null.
    setEnableSwitchToNightlyButton(NightlyDownloadManager.getInstance().canStartDownloadOrGetDisabledTooltip(externalAgent));
  }

  private void updateBackToStableButton() {
    NightlyDownloadManager.StableButtonState state = getStableUpdateButtonState();
    setBackToStableButtonsState(state);
  }

  private void updateUpgradeVersionButtonsState() {
    updateNightlyButtonState();
    updateBackToStableButton();
  }

  /**
   * Uses the saved path rather than the text field. StringUtils.isBlank treats null, empty and
   * whitespace-only paths alike, so all three give a null file, which the nightly manager calls
   * receive as is.
   */
  @Nullable
  private static File getCurrentExternalAgentFile() {
    String path = RebelSettingsService.getInstance().getJavaRebelPath();
    File externalAgent = null;
    if (!StringUtils.isBlank(path)) {
      externalAgent = new File(path);
    }
    return externalAgent;
  }

  /**
   * The pair's left value is the enabled flag and its right value the tooltip. The button text is
   * recomputed each time from the currently selected agent radio button, so it follows unsaved
   * selection changes.
   */
  private void setEnableSwitchToNightlyButton(final Pair<Boolean, String> enabledAndTooltipPair) {
    SwingUtils.safeSwingOperation(new Runnable() {
        @Override
        public void run() {
            switchToLatestNightlyButton.setEnabled(enabledAndTooltipPair.getLeft());
            switchToLatestNightlyButton.setToolTipText(enabledAndTooltipPair.getRight());
            switchToLatestNightlyButton.setText(getNightlyButtonText());
        }
    });
  }

  private String getNightlyButtonText() {
    return NightlyDownloadManager.getInstance().getNightlyButtonText(getAgentSelection());
  }

  /**
   * Any state where the griffin button is not selected, including neither button selected, counts
   * as EXTERNAL.
   */
  private JRebelClientSettings.AgentSelection getAgentSelection() {
    if (griffinAgentRadioButton.isSelected()) {
      return JRebelClientSettings.AgentSelection.GRIFFIN;
    } else {
      return JRebelClientSettings.AgentSelection.EXTERNAL;
    }
  }

  /**
   * An enabled state also puts the nightly warning into the shared warning label, overwriting any
   * agent-changed message; the last writer of that label wins.
   */
  private void setBackToStableButtonsState(final NightlyDownloadManager.StableButtonState stableUpdateButtonState) {
      SwingUtils.safeSwingOperation(new Runnable() {
          @Override
          public void run() {
              if (stableUpdateButtonState.isEnabled()) {
                  showBackToStableMessage();
              }
              upgradeToLatestStableButton.setVisible(stableUpdateButtonState.isVisible());
              upgradeToLatestStableButton.setEnabled(stableUpdateButtonState.isEnabled());
          }
      });
  }

  /**
   * Shares warningLabel with showJRebelChangedWarning, so only one of the two messages is visible
   * at a time.
   */
  private void showBackToStableMessage() {
    warningLabel.setText("You are running the JRebel Agent nightly build! Consider switching to latest stable version.");
    warningLabel.setVisible(true);
  }

  private void showJRebelChangedWarning() {
    warningLabel.setText("You've changed JRebel agent. Please restart the Java VM for the changes to take effect.");
    warningLabel.setVisible(true);
  }

  /**
   * Called by reInit and at the start of every isModified, so a warning stays visible only while
   * the condition that showed it still holds at the latest check.
   */
  private void hideWarnings() {
    warningLabel.setVisible(false);
  }

  /**
   * Loads every control from stored state. The radio buttons and jar text are set before
   * updateExternalAgentLabelAndFieldState because it reads them, and hideWarnings comes last so
   * the label starts hidden after each reset.
   */
  private void reInit() {
    RebelSettingsService settings = RebelSettingsService.getInstance();

    // The combo's items are LogLevel values (see createUIComponents), so the configured LogLevel
    // can be selected directly.
    comboLogLevel.setSelectedItem(JRebelConfiguration.getDefault().logLevel().getValue());
    JRebelConfiguration conf = JRebelConfiguration.getDefault();
    performanceLogSlowCheckBox.setSelected(conf.performanceLogging().getValue());
    selectCorrectState();
    boolean griffin = settings.isGriffin();
    standaloneRadioButton.setSelected(!griffin);
    griffinAgentRadioButton.setSelected(griffin);
    // With no saved external path, the field shows the embedded griffin agent path from
    // getExternalJRebelPath.
    jarField.setText(getExternalJRebelPath());
    updateEmbeddedAgentVersionLabels();
    updateExternalAgentLabelAndFieldState();
    enableIntelliJAutomaticCompilationCheckBox.setSelected(isAutoCompileEnabled());
    noAutoconvertCheckbox.setSelected(IdeInstance.getInstance().isExternalAutoconvertDisabled());
    hideWarnings();
  }

  private boolean isAutoCompileEnabled() {
    return AutoCompileFeature.getInstance().isFeatureEnabled();
  }

  /**
   * A blank saved path falls back to the embedded griffin agent path, so switching to the
   * standalone option starts from that jar.
   */
  private String getExternalJRebelPath() {
    String path = RebelSettingsService.getInstance().getJavaRebelPath();
    if (StringUtils.isBlank(path)) {
      path = EmbeddedAgents.getGriffinAgentPath();
    }
    return path;
  }

  /**
   * Compares each control with its stored value and returns at the first difference. It has side
   * effects: warnings are hidden first, and the agent-changed warning is shown when the agent
   * selection or path differs. Because of the early returns, that warning only appears if log
   * level, consent and performance logging are all unchanged.
   */
  public boolean isModified() {
    hideWarnings();
    RebelSettingsService settings = RebelSettingsService.getInstance();
    JRebelConfiguration conf = JRebelConfiguration.getDefault();

    // The combo holds LogLevel items only, so the cast matches what createUIComponents put in it.
    LogLevel level = (LogLevel) comboLogLevel.getSelectedItem();
    if (!level.equals(conf.logLevel().getValue())) return true;

    if (isConsentStateModified()) return true;

    if (!conf.performanceLogging().getValue().equals(performanceLogSlowCheckBox.isSelected()))
      return true;

    // The path counts only when standalone is selected. Example: with a blank saved path, reInit
    // fills the field with the griffin path; choosing standalone without editing makes the text
    // differ from the blank saved value, so this reports a change.
    if (standaloneRadioButton.isSelected() && !jarField.getText().equals(settings.getJavaRebelPath())) {
      jrebelAgentChanged();
      return true;
    }
    if (settings.isGriffin() != griffinAgentRadioButton.isSelected()) {
      jrebelAgentChanged();
      return true;
    }

    if (enableIntelliJAutomaticCompilationCheckBox.isSelected() != isAutoCompileEnabled()) {
        return true;
    }
      
    if (noAutoconvertCheckbox.isSelected() != IdeInstance.getInstance().isExternalAutoconvertDisabled()) {
        return true;
    }
      
    return false;
  }

  private void jrebelAgentChanged() {
    showJRebelChangedWarning();
  }

  /**
   * Prefixes the version text with a tab and colours it gray; an IllegalAgentPathException puts
   * its message in red instead. If neither radio button is selected the text stays as it was but
   * the colour is still reset to gray.
   */
  private void updateAgentVersionLabel() {
    try {
      if (griffinAgentRadioButton.isSelected()) {
        specifiedVersionLabel.setText("\t" + getEmbeddedAgentVersionOrError());
      } else if (standaloneRadioButton.isSelected()) {
        specifiedVersionLabel.setText("\t" + getExternalJarVersionOrError(jarField.getText()));
      }
      specifiedVersionLabel.setForeground(JBColor.GRAY);
    } catch (IllegalAgentPathException e) {
      specifiedVersionLabel.setText("\t" + e.getMessage());
      specifiedVersionLabel.setForeground(JBColor.RED);
    }
  }

  /**
   * The radio text becomes the embedded version plus " (Bundled)"; when that lookup fails it falls
   * back to "JRebel Agent " followed by the plugin version and " (Bundled)".
   */
  private void updateEmbeddedAgentVersionLabels() {
    try {
      griffinAgentRadioButton.setText(getEmbeddedAgentVersionOrError());
    } catch (IllegalAgentPathException e) {
      griffinAgentRadioButton.setText(String.format("JRebel Agent %s %s", JRebelIdeaPlugin.getVersion(), "(Bundled)"));
    }
  }

  /**
   * Called after a nightly download has already written the new path to settings; selects
   * standalone, fills the field with the absolute path, shows the restart warning and refreshes
   * the dependent label and button.
   */
  private void externalJRebelChanged(File agent) {
    standaloneRadioButton.setSelected(true);
    jarField.setText(agent.getAbsolutePath());
    jrebelAgentChanged();
    updateExternalAgentLabelAndFieldState();
  }

  /**
   * Any exception from the version lookup is logged at error level and replaced by an
   * IllegalAgentPathException with a fixed message, so callers only handle that one type and pick
   * their own fallback.
   */
  private String getEmbeddedAgentVersionOrError() throws IllegalAgentPathException {
    try {
      String versionInfo = JRebelIntegration.getInstance().getGriffinJRebel().getJRebelJar().getHumanReadableVersionInfo();
      return String.format("%s %s", versionInfo, "(Bundled)");
    } catch (Exception e) {
      log.error("Embedded JRebel version could not be acquired", e);
      throw new IllegalAgentPathException("Error: Embedded JRebel version could not be acquired.");
    }
  }

  /**
   * A null from AgentValidationUtil means an invalid or missing jar. The first catch rethrows that
   * case unchanged so the generic catch does not wrap it again with the "Invalid jrebel.jar: "
   * prefix; other failures are logged only at debug level.
   */
  private String getExternalJarVersionOrError(String specifiedPath) throws IllegalAgentPathException {
    try {
      JRebel jrebel = AgentValidationUtil.getValidJRebel(specifiedPath);
      if (jrebel == null) {
        throw new IllegalAgentPathException("Invalid or missing jrebel.jar.");
      }
      return jrebel.getJRebelJar().getHumanReadableVersionInfo();
    } catch (IllegalAgentPathException e) {
      throw e;
    } catch (Exception e) {
      log.debug("Invalid external jrebel.jar chosen", e);
      throw new IllegalAgentPathException("Invalid jrebel.jar: " + e.getMessage());
    }
  }

  /**
   * The jar field is editable only in standalone mode; the version label and nightly button are
   * refreshed to follow the current selection.
   */
  private void updateExternalAgentLabelAndFieldState() {
    jarField.setEnabled(standaloneRadioButton.isSelected());
    updateAgentVersionLabel();
    updateNightlyButtonState();
  }

  private void selectCorrectState() {
    MetricsConsent.State currentState = MetricsConsent.getState();
    selectState(currentState);
  }

  /**
   * Selects exactly the button mapped to the given state and deselects the rest; a state with no
   * entry, including null, leaves all three deselected.
   */
  private void selectState(MetricsConsent.State state) {
    for (Map.Entry<MetricsConsent.State, JRadioButton> entry : stateToButtonMap.entrySet()) {
      entry.getValue().setSelected(entry.getKey() == state);
    }
  }

  /**
   * Returns the first selected button's state; the button group allows at most one. With none
   * selected the result is ANONYMOUS_METRICS, so a blank selection compares and saves as
   * anonymous.
   */
  private MetricsConsent.State getMetricsButtonsState() {
    for (Map.Entry<MetricsConsent.State, JRadioButton> entry : stateToButtonMap.entrySet()) {
      if (entry.getValue().isSelected()) {
        return entry.getKey();
      }
    }
    return MetricsConsent.State.ANONYMOUS_METRICS;
  }

  /**
   * Compares the buttons' state, after the anonymous default above, with the stored consent state.
   */
  private boolean isConsentStateModified() {
    MetricsConsent.State buttonsState = getMetricsButtonsState();
    MetricsConsent.State currentState = MetricsConsent.getState();
    return buttonsState != currentState;
  }

  /**
   * Writes every control back to its store. The path is stored only in standalone mode, so
   * switching to griffin keeps the previously saved external path. The labels and stable button
   * are refreshed after the settings write because getStableUpdateButtonState reads the saved
   * settings; consent chosen with the buttons takes effect only here.
   */
  public void save() {
    RebelSettingsService settings = RebelSettingsService.getInstance();

    JRebelConfiguration conf = JRebelConfiguration.getDefault();
    conf.logLevel().setValue((LogLevel) comboLogLevel.getSelectedItem());
    boolean perfLoggingEnabled = performanceLogSlowCheckBox.isSelected();
    conf.performanceLogging().setValue(perfLoggingEnabled);
    // The thread-dump interval follows the performance checkbox: 5 when enabled, 0 when disabled.
    conf.logThreadDumpingInterval().setValue(perfLoggingEnabled ? 5 : 0);
    if (standaloneRadioButton.isSelected()) {
      settings.setJavaRebelPath(jarField.getText());
    }
    settings.setGriffin(griffinAgentRadioButton.isSelected());
    updateAgentVersionLabel();
    updateBackToStableButton();
    MetricsConsent.setState(getMetricsButtonsState());
    AutoCompileFeature.getInstance().setAutoCompileEnabledFromConfiguration(enableIntelliJAutomaticCompilationCheckBox.isSelected());
    IdeInstance.getInstance().setExternalAutoconvertDisabled(noAutoconvertCheckbox.isSelected());
  }

  /**
   * Reloads values only; listeners added by init are not added again.
   */
  public void reset() {
    reInit();
  }

  public JPanel getRootComponent() {
    return rootComponent;
  }

  /**
   * Creates the components that need custom construction; setupUI calls this first and then places
   * these same objects into its layout. The JHyperLabel instances open a help page or run the
   * given action when clicked.
   */
  public void createUIComponents() {
    comboLogLevel = new ComboBox(new DefaultComboBoxModel<>(LogLevel.values()));
    helpWithSendingLogsLabel = new JHyperLabel("How to report log files", "https://manuals.jrebel.com/jrebel/misc/sendinglogs.html");
    helpWithSendingLogsLabel.setToolTipText("Opens a help page in your default browser");
    moreInfoLabel = new JHyperLabel("More info", "https://jrebel.com/legal/jrebel-data-reporting");
    // The storage label opens the JRebel home directory with the desktop file handler; any
    // failure, such as no desktop support, is only logged.
    jrebelStorageDirectory = new JHyperLabel("?", new AbstractAction() {
      public void actionPerformed(ActionEvent ae) {
        try {
          Desktop.getDesktop().open(JRebelConfiguration.getUserHomeDir());
        } catch (Exception ex) {
          log.error(ex);
        }
      }
    });
    // Collects the modules currently using IDE generation and returns without a dialog when there
    // are none. After the user confirms the listed modules, converts them all to external
    // generation in a non-cancellable background task, then refreshes the status label.
    switchToExternalLink = new JHyperLabel("Switch modules to IDE generation", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        List<IdeModule> modulesToConvert = RebelXmlGenerationSource.getIdeExternalGenerationModules().getIdeGenerationModules();
        if (modulesToConvert.isEmpty()) {
          log.info("No modules to convert to external - not showing dialog, doing nothing");
          return;
        }
        // The project is guessed from the panel's component so the dialog opens against it.
        Project project = PluginUtil.guessCurrentProject(rootComponent);
        BulkExternalConvertDialog dialog = new BulkExternalConvertDialog(project, modulesToConvert);
        boolean result = dialog.showAndGet();
        if (result) {
          ProgressManager.getInstance().run(new Task.Backgroundable(null, "Generating rebel.xml for modules", false) {
            @Override
            public void run(@NotNull ProgressIndicator progressIndicator) {
              progressIndicator.setIndeterminate(false);
              RebelXmlGenerationSource.convertAllToExternalGenerationBulk(progressIndicator, modulesToConvert);
              // The task looks up activeInstance when it finishes instead of capturing this
              // editor, so the status goes to whichever editor is then open, or nowhere if it was
              // disposed meanwhile.
              AdvancedSettingsEditor editor = activeInstance.get();
              if (editor != null) {
                ApplicationManager.getApplication().invokeLater(editor::updateIdeExternalStatusLabelAndButtons);
              }
            }
          });
        }
      }
    });
    // Converts all modules to IDE generation in a non-cancellable background task, with no
    // confirmation dialog and no module list, then refreshes the status label through
    // activeInstance the same way.
    switchToIdeLink = new JHyperLabel("Switch modules to external build tool generation", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        ProgressManager.getInstance().run(new Task.Backgroundable(null, "Generating rebel.xml for modules", false) {
          @Override
          public void run(@NotNull ProgressIndicator progressIndicator) {
            progressIndicator.setIndeterminate(false);
            RebelXmlGenerationSource.convertAllToIdeGenerationBulk(progressIndicator);
            AdvancedSettingsEditor editor = activeInstance.get();
            if (editor != null) {
              ApplicationManager.getApplication().invokeLater(editor::updateIdeExternalStatusLabelAndButtons);
            }
          }
        });
      }
    });
    // Asks for confirmation and only on "Yes" clears the blocked notification types through
    // NotificationPermissions.
    resetBlockedNotificationsLabel = new JHyperLabel("Restore default settings for JRebel notifications", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        String title = "Reset JRebel notification settings?";
        String message = "This will reset your JRebel notification settings. Are you sure?";
        Icon questionIcon = Messages.getQuestionIcon();
        JRebelDialogWrapper jRebelDialogWrapper = new JRebelDialogWrapper(null, title, message, "Yes", questionIcon);
        boolean yes = jRebelDialogWrapper.showAndGet();
        if (yes) {
          NotificationPermissions.resetBlockedTypes();
        }
      }
    });
  }

  /**
   * Validates only in standalone mode: constructing a JRebelJar on the field's path is the check,
   * and any exception becomes a ConfigurationException whose message includes the original one and
   * whose cause is kept. Griffin mode never fails here.
   */
  public void checkConfig() throws ConfigurationException {
    if (standaloneRadioButton.isSelected()) {
      try {
        File file = new File(jarField.getText());
        new JRebelJar(file); // Throws exception if problems.
      } catch (Exception e) {
        ConfigurationException ex = new ConfigurationException("Invalid jrebel.jar specified: " + e.getMessage());
        ex.initCause(e);
        throw ex;
      }
    }
  }

  /**
   * refreshAndFindFileByPath refreshes the virtual file system first and returns null when nothing
   * exists at the path; that null is passed on as the chooser's starting file.
   */
  private VirtualFile getFile(JTextField target) {
    String path = target.getText();
    return LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
  }

  /**
   * Clears the static reference so later background callbacks and dialog results stop touching
   * this editor's components.
   */
  void dispose() {
    activeInstance.set(null);
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   *
   * @noinspection ALL
   */
  private void setupUI() {
    // Must come first, because the layout below assigns the fields created there to locals and
    // adds them to panels; calling them before creation would throw a NullPointerException.
    createUIComponents();
    final JPanel rootPanel;
    rootPanel = new JPanel();
    rootComponent = rootPanel;
    // The root grid has 2 rows and 5 columns: row 0 holds the main panel across all columns and
    // row 1 a spacer that takes up extra height.
    rootPanel.setLayout(new GridLayoutManager(2, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.setName("rebel.panel.advance.settings");
    final JPanel mainPanel;
    mainPanel = new JPanel();
    // Main panel rows: 0 agent header, 1 agent panel, 2 spacer, 3 rebel.xml generation, 4 spacer,
    // 5 logging header, 6 logging and data, 7 automatic compilation, 8 notifications, 9 storage
    // directory.
    mainPanel.setLayout(new GridLayoutManager(10, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(mainPanel, new GridConstraints(0, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    final JPanel loggingAndDataPanel;
    loggingAndDataPanel = new JPanel();
    loggingAndDataPanel.setLayout(new GridLayoutManager(5, 8, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(loggingAndDataPanel, new GridConstraints(6, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    // With a null name and -1 for style and size, $$$getFont$$$ returns the panel's current font
    // unchanged in name, style and size, wrapped as a FontUIResource.
    loggingAndDataPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION, $$$getFont$$$(null, -1, -1, loggingAndDataPanel.getFont()), null));
    final JPanel logSettingsPanel;
    logSettingsPanel = new JPanel();
    logSettingsPanel.setLayout(new GridLayoutManager(3, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
    loggingAndDataPanel.add(logSettingsPanel, new GridConstraints(0, 0, 1, 8, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    final JLabel helpLabel;
    helpLabel = helpWithSendingLogsLabel;
    helpLabel.setText("Help with sending logs");
    // Log settings grid: row 0 has the level label, combo, a spacer and this help link in column
    // 4; row 1 is a spacer; row 2 has the performance checkbox and the show-log button.
    logSettingsPanel.add(helpLabel, new com.intellij.uiDesigner.core.GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JButton logButton;
    logButton = new JButton();
    showLogButton = logButton;
    logButton.setName("rebel.button.showlog");
    logButton.setText("Show log");
    logSettingsPanel.add(logButton, new com.intellij.uiDesigner.core.GridConstraints(2, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JCheckBox perfLogCheckBox;
    perfLogCheckBox = new JCheckBox();
    performanceLogSlowCheckBox = perfLogCheckBox;
    perfLogCheckBox.setName("rebel.check.enable.performance");
    perfLogCheckBox.setText("Enable performance log (slow)");
    logSettingsPanel.add(perfLogCheckBox, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    final Spacer logRowSpacer;
    logRowSpacer = new Spacer();
    // Minimum and preferred heights of 5 fix the gap between the log-level row and the
    // performance-log row.
    logSettingsPanel.add(logRowSpacer, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(-1, 5), new Dimension(-1, 5), 0, false));
    final Spacer logLevelSpacer;
    logLevelSpacer = new Spacer();
    logSettingsPanel.add(logLevelSpacer, new com.intellij.uiDesigner.core.GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    final Component logLevelCombo;
    logLevelCombo = comboLogLevel;
    logLevelCombo.setName("rebel.list.agent.log.level");
    logSettingsPanel.add(logLevelCombo, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JLabel logLevelLabel;
    logLevelLabel = new JLabel();
    logLevelLabel.setText("  JRebel agent log level:");
    logSettingsPanel.add(logLevelLabel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    final Spacer loggingSpacer;
    loggingSpacer = new Spacer();
    // A 15-pixel-high spacer separates the log settings from the usage-data header.
    loggingAndDataPanel.add(loggingSpacer, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(-1, 15), new Dimension(-1, 15), 0, false));
    final JPanel miscHeaderPanel;
    miscHeaderPanel = new JPanel();
    miscHeaderPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    loggingAndDataPanel.add(miscHeaderPanel, new GridConstraints(4, 0, 1, 8, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    final JLabel miscLabel;
    miscLabel = new JLabel();
    miscLabel.setText("Miscellaneous");
    miscHeaderPanel.add(miscLabel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JSeparator miscSeparator;
    miscSeparator = new JSeparator();
    miscHeaderPanel.add(miscSeparator, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    final JPanel dataHeaderPanel;
    dataHeaderPanel = new JPanel();
    dataHeaderPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    loggingAndDataPanel.add(dataHeaderPanel, new GridConstraints(2, 0, 1, 8, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    final JLabel dataLabel;
    dataLabel = new JLabel();
    dataLabel.setText("Usage and environment data");
    dataHeaderPanel.add(dataLabel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JSeparator dataSeparator;
    dataSeparator = new JSeparator();
    dataHeaderPanel.add(dataSeparator, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    final JPanel dataOptionsPanel;
    dataOptionsPanel = new JPanel();
    dataOptionsPanel.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // Data options grid: row 0 holds the consent note and the more-info link, rows 1 to 3 the
    // usage, anonymous and disabled radio buttons in that order.
    loggingAndDataPanel.add(dataOptionsPanel, new GridConstraints(3, 0, 1, 8, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    final JRadioButton anonymousButton;
    anonymousButton = new JRadioButton();
    anonymousDataButton = anonymousButton;
    anonymousButton.setName("anonymousDataButton");
    anonymousButton.setText("Report data anonymously");
    dataOptionsPanel.add(anonymousButton, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    final JRadioButton noReportingButton;
    noReportingButton = new JRadioButton();
    noDataButton = noReportingButton;
    noReportingButton.setName("noDataButton");
    noReportingButton.setText("Disable reporting");
    dataOptionsPanel.add(noReportingButton, new com.intellij.uiDesigner.core.GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    final JLabel consentInfoLabel;
    consentInfoLabel = new JLabel();
    consentInfoLabel.setText("<html><body>Switching to anonymous reporting or disabling reporting will revoke consent<br/>\nfor collecting personally identifiable usage and environment data.</body></html>");
    // Setting html.disable to false lets the label render its HTML text, including the line break.
    consentInfoLabel.putClientProperty("html.disable", Boolean.FALSE);
    dataOptionsPanel.add(consentInfoLabel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 1, false));
    final JRadioButton usageDataButton;
    usageDataButton = new JRadioButton();
    fullDataButton = usageDataButton;
    usageDataButton.setName("rebel.flag.report.usage.statistics.to.zt");
    usageDataButton.setText("Report usage data");
    dataOptionsPanel.add(usageDataButton, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    final Spacer dataOptionsSpacer;
    dataOptionsSpacer = new Spacer();
    dataOptionsPanel.add(dataOptionsSpacer, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    final JLabel moreInfo;
    moreInfo = moreInfoLabel;
    moreInfo.setText("More info");
    dataOptionsPanel.add(moreInfo, new com.intellij.uiDesigner.core.GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JPanel agentPanel;
    agentPanel = new JPanel();
    agentPanel.setLayout(new GridLayoutManager(3, 9, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(agentPanel, new GridConstraints(1, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    agentPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JPanel agentSelectionPanel;
    agentSelectionPanel = new JPanel();
    // Agent selection grid: row 0 griffin radio button, row 1 standalone radio button, row 2 jar
    // path field, row 3 version label.
    agentSelectionPanel.setLayout(new GridLayoutManager(4, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
    agentPanel.add(agentSelectionPanel, new GridConstraints(0, 0, 1, 9, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    agentSelectionPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JRadioButton standaloneButton;
    standaloneButton = new JRadioButton();
    standaloneRadioButton = standaloneButton;
    standaloneButton.setName("rebel.radio.custom.agent");
    standaloneButton.setText("Use jrebel.jar from the path specified");
    agentSelectionPanel.add(standaloneButton, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    final JLabel versionLabel;
    versionLabel = new JLabel();
    specifiedVersionLabel = versionLabel;
    versionLabel.setForeground(new Color(-6710887));
    versionLabel.setText("version");
    agentSelectionPanel.add(versionLabel, new com.intellij.uiDesigner.core.GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 3, false));
    final TextFieldWithBrowseButton jarPathField;
    jarPathField = new TextFieldWithBrowseButton();
    jarField = jarPathField;
    jarPathField.setName("rebel.field.path.jrebel");
    agentSelectionPanel.add(jarPathField, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 3, false));
    final JRadioButton griffinButton;
    griffinButton = new JRadioButton();
    griffinAgentRadioButton = griffinButton;
    griffinButton.setName("rebel.radio.jrebel.agent");
    // Placeholder text; updateEmbeddedAgentVersionLabels replaces it with the embedded version
    // during reInit.
    griffinButton.setText("JRebel 6 Agent");
    agentSelectionPanel.add(griffinButton, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    final Spacer agentSelectionSpacer;
    agentSelectionSpacer = new Spacer();
    agentSelectionPanel.add(agentSelectionSpacer, new com.intellij.uiDesigner.core.GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    final JLabel agentWarningLabel;
    agentWarningLabel = new JLabel();
    warningLabel = agentWarningLabel;
    agentWarningLabel.setForeground(new Color(-52429));
    // This text is only a starting value; reInit hides the label, and the show methods set its
    // text again before making it visible.
    agentWarningLabel.setText("You've changed JRebel agent. Please restart the Java VM for the changes to take effect.");
    agentPanel.add(agentWarningLabel, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 8, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    final Spacer agentButtonsSpacer;
    agentButtonsSpacer = new Spacer();
    agentPanel.add(agentButtonsSpacer, new com.intellij.uiDesigner.core.GridConstraints(2, 2, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    final JButton nightlyButton;
    nightlyButton = new JButton();
    switchToLatestNightlyButton = nightlyButton;
    nightlyButton.setText("Switch to latest nightly build");
    // The bottom row of the agent panel holds the stable button in column 0 and the nightly button
    // in column 1, followed by a spacer.
    agentPanel.add(nightlyButton, new com.intellij.uiDesigner.core.GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    final JButton stableButton;
    stableButton = new JButton();
    upgradeToLatestStableButton = stableButton;
    stableButton.setText("Upgrade to latest stable build");
    agentPanel.add(stableButton, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    final JPanel loggingHeaderPanel;
    loggingHeaderPanel = new JPanel();
    loggingHeaderPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(loggingHeaderPanel, new GridConstraints(5, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    final JLabel loggingLabel;
    loggingLabel = new JLabel();
    loggingLabel.setText("Logging");
    loggingHeaderPanel.add(loggingLabel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JSeparator loggingSeparator;
    loggingSeparator = new JSeparator();
    loggingHeaderPanel.add(loggingSeparator, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    final JPanel agentHeaderPanel;
    agentHeaderPanel = new JPanel();
    agentHeaderPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(agentHeaderPanel, new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    final JLabel agentLabel;
    agentLabel = new JLabel();
    agentLabel.setText("JRebel Agent");
    agentHeaderPanel.add(agentLabel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JSeparator agentSeparator;
    agentSeparator = new JSeparator();
    agentHeaderPanel.add(agentSeparator, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    final JPanel notificationsPanel;
    notificationsPanel = new JPanel();
    notificationsPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(notificationsPanel, new GridConstraints(8, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    final JLabel resetNotificationsLabel;
    resetNotificationsLabel = resetBlockedNotificationsLabel;
    resetNotificationsLabel.setText("  Restore default settings for JRebel notifications");
    notificationsPanel.add(resetNotificationsLabel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final Spacer notificationsSpacer;
    notificationsSpacer = new Spacer();
    notificationsPanel.add(notificationsSpacer, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    final JPanel storagePanel;
    storagePanel = new JPanel();
    storagePanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(storagePanel, new GridConstraints(9, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    final JLabel storageLabel;
    storageLabel = new JLabel();
    storageLabel.setHorizontalAlignment(2);
    storageLabel.setText("  JRebel configuration is stored in:");
    storagePanel.add(storageLabel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JLabel storageDirectoryLabel;
    storageDirectoryLabel = jrebelStorageDirectory;
    storageDirectoryLabel.setName("rebel.label.storage.directory");
    storageDirectoryLabel.setText("?");
    storagePanel.add(storageDirectoryLabel, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JPanel autoCompilePanel;
    autoCompilePanel = new JPanel();
    panelAutomaticCompilation = autoCompilePanel;
    autoCompilePanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(autoCompilePanel, new GridConstraints(7, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    final JCheckBox autoCompileCheckBox;
    autoCompileCheckBox = new JCheckBox();
    enableIntelliJAutomaticCompilationCheckBox = autoCompileCheckBox;
    autoCompileCheckBox.setText("Enable IntelliJ automatic compilation");
    autoCompilePanel.add(autoCompileCheckBox, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    final Spacer autoCompileSpacer;
    autoCompileSpacer = new Spacer();
    autoCompilePanel.add(autoCompileSpacer, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    final JPanel xmlGenerationPanel;
    xmlGenerationPanel = new JPanel();
    ideExternalConfigPanel = xmlGenerationPanel;
    xmlGenerationPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(xmlGenerationPanel, new GridConstraints(3, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    final JPanel xmlGenerationHeaderPanel;
    xmlGenerationHeaderPanel = new JPanel();
    xmlGenerationHeaderPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    xmlGenerationPanel.add(xmlGenerationHeaderPanel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    final JLabel xmlGenerationLabel;
    xmlGenerationLabel = new JLabel();
    xmlGenerationLabel.setText("rebel.xml generation");
    xmlGenerationHeaderPanel.add(xmlGenerationLabel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JSeparator xmlGenerationSeparator;
    xmlGenerationSeparator = new JSeparator();
    xmlGenerationHeaderPanel.add(xmlGenerationSeparator, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    final JPanel xmlGenerationContentPanel;
    xmlGenerationContentPanel = new JPanel();
    // The rebel.xml content grid has 8 rows: description, spacer, status, spacer, switch-to-IDE
    // link, switch-to-external link, spacer, auto-convert checkbox.
    xmlGenerationContentPanel.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    xmlGenerationPanel.add(xmlGenerationContentPanel, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    final Spacer descriptionSpacerBelow;
    descriptionSpacerBelow = new Spacer();
    // Minimum height 10 and preferred size 448 by 14 set the gap below the description.
    xmlGenerationContentPanel.add(descriptionSpacerBelow, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 10), new Dimension(448, 14), null, 0, false));
    final Spacer statusSpacerBelow;
    statusSpacerBelow = new Spacer();
    xmlGenerationContentPanel.add(statusSpacerBelow, new com.intellij.uiDesigner.core.GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 10), new Dimension(448, 14), null, 0, false));
    final JPanel statusPanel;
    statusPanel = new JPanel();
    statusPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    xmlGenerationContentPanel.add(statusPanel, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    final JLabel statusLabel;
    statusLabel = new JLabel();
    ideExternalStatusLabel = statusLabel;
    // Placeholder status text, replaced once updateIdeExternalStatusLabelAndButtons posts its
    // result.
    statusLabel.setText("<html><body><strong>0 open modules</strong> are configured to use JRebel IDE plugin rebel.xml generation.<br/><strong>0 open modules</strong> are configured to use external rebel.xml generation.<html><body>");
    statusPanel.add(statusLabel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 1, false));
    final Spacer statusSpacer;
    statusSpacer = new Spacer();
    statusPanel.add(statusSpacer, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    final JPanel descriptionPanel;
    descriptionPanel = new JPanel();
    descriptionPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    xmlGenerationContentPanel.add(descriptionPanel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    final JLabel descriptionLabel;
    descriptionLabel = new JLabel();
    descriptionLabel.setText("<html><body>Each project requires a rebel.xml configuration file to be reloadable with JRebel.<br>By default, these files are generated by the JRebel IDE plugin.</body></html>");
    descriptionPanel.add(descriptionLabel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 1, false));
    final Spacer descriptionSpacer;
    descriptionSpacer = new Spacer();
    descriptionPanel.add(descriptionSpacer, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    final JPanel switchToIdePanel;
    switchToIdePanel = new JPanel();
    switchToIdePanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    xmlGenerationContentPanel.add(switchToIdePanel, new com.intellij.uiDesigner.core.GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    final JLabel switchToIdeLabel;
    switchToIdeLabel = switchToIdeLink;
    switchToIdeLabel.setText("Switch modules to IDE generation");
    switchToIdePanel.add(switchToIdeLabel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    final Spacer switchToIdeSpacer;
    switchToIdeSpacer = new Spacer();
    switchToIdePanel.add(switchToIdeSpacer, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    final JPanel switchToExternalPanel;
    switchToExternalPanel = new JPanel();
    switchToExternalPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    xmlGenerationContentPanel.add(switchToExternalPanel, new com.intellij.uiDesigner.core.GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    final JLabel switchToExternalLabel;
    switchToExternalLabel = switchToExternalLink;
    switchToExternalLabel.setText("Switch module to external build tool generation");
    switchToExternalPanel.add(switchToExternalLabel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    final Spacer switchToExternalSpacer;
    switchToExternalSpacer = new Spacer();
    switchToExternalPanel.add(switchToExternalSpacer, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    final JPanel noAutoconvertPanel;
    noAutoconvertPanel = new JPanel();
    noAutoconvertPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    xmlGenerationContentPanel.add(noAutoconvertPanel, new com.intellij.uiDesigner.core.GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, GridConstraints.FILL_BOTH, null, null, null, 0, false));
    final JCheckBox noAutoconvertBox;
    noAutoconvertBox = new JCheckBox();
    noAutoconvertCheckbox = noAutoconvertBox;
    noAutoconvertBox.setText("Never switch modules to external rebel.xml generation automatically");
    noAutoconvertPanel.add(noAutoconvertBox, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    final Spacer noAutoconvertSpacer;
    noAutoconvertSpacer = new Spacer();
    noAutoconvertPanel.add(noAutoconvertSpacer, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    final Spacer linksSpacer;
    linksSpacer = new Spacer();
    xmlGenerationContentPanel.add(linksSpacer, new com.intellij.uiDesigner.core.GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    final Spacer agentSectionSpacer;
    agentSectionSpacer = new Spacer();
    mainPanel.add(agentSectionSpacer, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    final Spacer xmlSectionSpacer;
    xmlSectionSpacer = new Spacer();
    mainPanel.add(xmlSectionSpacer, new com.intellij.uiDesigner.core.GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    final Spacer bottomSpacer;
    bottomSpacer = new Spacer();
    rootPanel.add(bottomSpacer, new com.intellij.uiDesigner.core.GridConstraints(1, 1, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    // Keyboard focus moves from the standalone radio button straight to the jar field.
    standaloneRadioButton.setNextFocusableComponent(jarField);
    final ButtonGroup unusedGroup;
    unusedGroup = new ButtonGroup();
    // Button groups make each set of radio buttons mutually exclusive, which getAgentSelection and
    // getMetricsButtonsState rely on when they read the first selected button.
    final ButtonGroup agentGroup;
    agentGroup = new ButtonGroup();
    agentGroup.add(standaloneRadioButton);
    agentGroup.add(griffinAgentRadioButton);
    final ButtonGroup dataGroup;
    dataGroup = new ButtonGroup();
    dataGroup.add(fullDataButton);
    dataGroup.add(anonymousDataButton);
    dataGroup.add(noDataButton);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return rootComponent;
  }

  /**
   * @noinspection ALL
   */
  private Font $$$getFont$$$(String fontName, int style, int size, Font currentFont) {
    // A null current font yields null. A requested name is kept only if a 10-point plain font of
    // that name can display 'a' and '1'; otherwise the current font's name is used. Negative style
    // or size keep the current font's values.
    if (currentFont == null) return null;
    String resultName;
    if (fontName == null) {
      resultName = currentFont.getName();
    } else {
      Font testFont = new Font(fontName, Font.PLAIN, 10);
      if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
        resultName = fontName;
      } else {
        resultName = currentFont.getName();
      }
    }
    Font font = new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
    // A missing os.name property falls back to an empty string, which counts as not macOS.
    boolean isMac = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
    // Outside macOS the font is obtained through StyleContext; on macOS a plain Font of the same
    // family, style and size is built.
    Font fontWithFallback = isMac ? new Font(font.getFamily(), font.getStyle(), font.getSize()) : new StyleContext().getFont(font.getFamily(), font.getStyle(), font.getSize());
    // Wrapping as FontUIResource marks the font as look-and-feel supplied, so a later
    // look-and-feel change may replace it.
    return fontWithFallback instanceof FontUIResource ? fontWithFallback : new FontUIResource(fontWithFallback);
  }

  /**
   * Bridges the download manager's callbacks to the progress indicator and the editor. It is
   * static and reaches the editor only through activeInstance, and it releases the latch that
   * keeps the background task running.
   */
  private static class NightlySetupListenerImpl implements NightlySetupListener {

    private final CountDownLatch completionLatch;
    private final ProgressIndicator progressIndicator;

    private NightlySetupListenerImpl(CountDownLatch completionLatch, ProgressIndicator progressIndicator) {
      this.completionLatch = completionLatch;
      this.progressIndicator = progressIndicator;
    }

    /**
     * Maps states to fixed progress fractions: NEW 0.1, CHECKING_LATEST_VERSION 0.2, DOWNLOADING
     * 0.3, EXTRACTING 0.8, and 1.0 for every terminal state. No finer progress is reported during
     * the download itself. Each terminal branch refreshes the buttons and counts the latch down; a
     * countDown on a latch already at zero does nothing.
     */
    public void onStateChange(NightlyDownloadState state) {
      switch (state) {
      case NEW:
        setProgress(state, 0.1);
        break;
      case CHECKING_LATEST_VERSION:
        setProgress(state, 0.2);
        break;
      case DOWNLOADING:
        setProgress(state, 0.3);
        break;
      case EXTRACTING:
        setProgress(state, 0.8);
        break;
      case COMPLETE:
        setProgress(state, 1.0);
        updateNightlyDownloadButtonOnFinish(true);
        completionLatch.countDown();
        break;
      case CANCELLED:
      case ERROR:
        setProgress(state, 1.0);
        updateNightlyDownloadButtonOnFinish(false);
        completionLatch.countDown();
        break;
      default:
        // An unknown state is logged with a new Throwable so the log shows where it came from,
        // then handled like a failure so the waiting task still ends.
        log.warn("Unexpected state " + state + ", finishing progressmonitor", new Throwable());
        setProgress(state, 1.0);
        updateNightlyDownloadButtonOnFinish(false);
        completionLatch.countDown();
        break;
      }
    }

    /**
     * Moves the button update into SwingUtils.safeSwingOperation and applies it to whichever
     * editor is live then; nothing happens if the editor was disposed.
     */
    private void updateNightlyDownloadButtonOnFinish(boolean success) {
      SwingUtils.safeSwingOperation(() -> {
        AdvancedSettingsEditor editor = activeInstance.get();
        if (editor != null) {
          editor.updateNightlyDownloadButtonOnFinish(success);
        }
      });
    }

    private void setProgress(NightlyDownloadState state, double progress) {
      progressIndicator.setText(state.getDescription());
      progressIndicator.setFraction(progress);
    }

    /**
     * Saves the new agent path and turns griffin off immediately, without waiting for save, then
     * updates the open editor, if any, to show the new jar.
     */
    public void onAgentReady(File agent) {
      RebelSettingsService settings = RebelSettingsService.getInstance();
      settings.setJavaRebelPath(agent.getAbsolutePath());
      settings.setGriffin(false);
      updateUiOfLastInstanceOfDialog(agent);
    }

    /**
     * Exposes the progress indicator's cancel flag, which is how cancelling the background task
     * reaches the download.
     */
    public boolean isCancelled() {
      return progressIndicator.isCanceled();
    }

    private void updateUiOfLastInstanceOfDialog(final File agent) {
      SwingUtils.safeSwingOperation(() -> {
        AdvancedSettingsEditor editor = activeInstance.get();
        if (editor != null) {
          editor.externalJRebelChanged(agent);
        }
      });
    }
  }

  /**
   * A public consent-dialog callback that updates only the live editor's buttons: an accepted
   * dialog selects personal data, a declined one anonymous. The stored consent is not written
   * here, and nothing happens when no editor is open.
   */
  public static class ConsentButtonsStateUpdater implements MetricsConsent.DialogResultCallback {

    public ConsentButtonsStateUpdater() {
    }

    @Override
    public void onResult(boolean result) {
      SwingUtils.safeSwingOperation(new Runnable() {
        @Override
        public void run() {
          AdvancedSettingsEditor instance = activeInstance.get();
          if (instance != null) {
            if (result) {
              instance.selectState(MetricsConsent.State.PERSONAL_METRICS);
            } else {
              instance.selectState(MetricsConsent.State.ANONYMOUS_METRICS);
            }
          }
        }
      });
    }
  }

  /**
   * A checked exception whose message is shown to the user in the version label, in red, by
   * updateAgentVersionLabel.
   */
  private static class IllegalAgentPathException extends Exception {

    private IllegalAgentPathException(String message) {
      super(message);
    }
  }
}
