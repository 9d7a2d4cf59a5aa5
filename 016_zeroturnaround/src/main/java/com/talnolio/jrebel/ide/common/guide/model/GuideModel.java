package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * The steps of the setup guide and how far the user got: a step is DONE once marked so (kept in
 * the shared preferences), AVAILABLE when every step before it is done, else LOCKED; a step with
 * an error text is in ERROR. Listeners hear of every change; when the last step is done they are
 * asked for the success panel.
 */
public class GuideModel {

  public enum Step {
    ACTIVATE("Activate JRebel"),
    INTELLIJ_AUTOCOMPILE("Enable automatic compilation"),
    STATISTICS("Share statistics"),
    PROJECT_CONFIGURATION("Configure projects"),
    STARTUP_CONFIGURATION("Configure application startup"),
    RELOAD("Reload changes");

    private final String uiName;

    Step(String uiName) {
      this.uiName = uiName;
    }

    public String getUiName() {
      return uiName;
    }
  }

  public enum StepState {
    LOCKED, AVAILABLE, DONE, ERROR
  }

  public interface Listener {
    void dataUpdated(boolean requestSuccessPanel);
  }

  private static final String KEY_PREFIX = "setupguide.step.done.";
  private static final GuideModel INSTANCE = new GuideModel();

  /**
   * LinkedHashMap keeps the steps in declaration order, the order the guide shows them.
   */
  private final Map<Step, GuideModelStep> steps = new LinkedHashMap<>();
  private final Map<Step, String> errors = new LinkedHashMap<>();
  /**
   * Copy-on-write so listeners can be added or removed while fire iterates.
   */
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private final SetupGuideMessenger messenger = new SetupGuideMessenger();
  private volatile Step opened;

  GuideModel() {
    for (Step step : Step.values()) {
      steps.put(step, new GuideModelStep(this, step));
    }
  }

  public static GuideModel getInstance() {
    return INSTANCE;
  }

  public SetupGuideMessenger getMessenger() {
    return messenger;
  }

  public Map<Step, GuideModelStep> getGuideModelSteps() {
    return Collections.unmodifiableMap(steps);
  }

  /** 1 for the first step. */
  public int getStepNumber(Step step) {
    return step.ordinal() + 1;
  }

  /**
   * DONE wins over ERROR, ERROR over order. Example: with ACTIVATE done and INTELLIJ_AUTOCOMPILE
   * not, INTELLIJ_AUTOCOMPILE is AVAILABLE and STATISTICS is LOCKED.
   */
  public StepState getStepState(Step step) {
    if (isDone(step)) {
      return StepState.DONE;
    }
    if (errors.containsKey(step)) {
      return StepState.ERROR;
    }
    for (Step before : Step.values()) {
      if (before == step) {
        return StepState.AVAILABLE;
      }
      if (!isDone(before)) {
        return StepState.LOCKED;
      }
    }
    // Not reached for a value of Step, since the loop meets step itself.
    return StepState.AVAILABLE;
  }

  public boolean isOpened(Step step) {
    return opened == step;
  }

  void toggleOpened(Step step) {
    // Opening a step closes any other; clicking the open one closes it.
    opened = opened == step ? null : step;
    fire(false);
  }

  public void markDone(Step step) {
    // Stored before listeners are told, so they already read DONE.
    prefs().putBoolean(KEY_PREFIX + step.name(), true);
    errors.remove(step);
    if (opened == step) {
      opened = null;
    }
    // The success panel is requested on every markDone once all steps are done, not only on the
    // last one.
    fire(isGuideCompleted());
  }

  /** Puts the step in ERROR with the text the guide shows, until it is done. */
  public void markError(Step step, String errorText) {
    // No effect on getStepState while the step is DONE, which is checked first.
    errors.put(step, errorText);
    fire(false);
  }

  String getErrorText(Step step) {
    return errors.get(step);
  }

  public boolean isGuideCompleted() {
    for (Step step : Step.values()) {
      if (!isDone(step)) {
        return false;
      }
    }
    return true;
  }

  /** Leaves the success panel for the list of steps. */
  public void returnToInstructions() {
    fire(false);
  }

  /** True until the user has done any step (the guide was just installed). */
  public boolean isAfterInstallation() {
    for (Step step : Step.values()) {
      if (isDone(step)) {
        return false;
      }
    }
    return true;
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  private boolean isDone(Step step) {
    return prefs().getBoolean(KEY_PREFIX + step.name(), false);
  }

  private void fire(boolean requestSuccessPanel) {
    for (Listener listener : listeners) {
      listener.dataUpdated(requestSuccessPanel);
    }
  }

  private static Preferences prefs() {
    return PreferencesWrapper.getInstance().getPrefs();
  }
}
