package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * Whether an individual trial can be started from the dialog (the trial page is shown only then).
 */
public class LiveTrialInfo {

  private final boolean trialAvailable;

  LiveTrialInfo(boolean trialAvailable) {
    this.trialAvailable = trialAvailable;
  }

  /** The trial is available unless rebel.ide.trial.disabled is true. */
  public static LiveTrialInfo createTrialInfo() {
    // Boolean.getBoolean reads a system property: only "true" (any case) disables the trial;
    // absent or any other value leaves it available.
    return new LiveTrialInfo(!Boolean.getBoolean("rebel.ide.trial.disabled"));
  }

  public boolean isTrialAvailable() {
    return trialAvailable;
  }
}
