package org.zeroturnaround.jrebel.client.metrics;

import java.util.function.Consumer;

import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * What usage statistics the user agreed to send (kept in the shared preferences; anonymous until
 * the user chooses). Personal statistics need the user's consent in a dialog that the IDE shows.
 */
public class MetricsConsent {

  public enum State {
    PERSONAL_METRICS, ANONYMOUS_METRICS, NO_METRICS
  }

  /** The user's answer to the consent dialog. */
  public interface DialogResultCallback {
    void onResult(boolean accepted);
  }

  /**
   * Key in the shared preferences. showDialogIfRequired also uses it to tell "never chosen".
   */
  static final String KEY_STATE = "metrics.consent";
  private static final MetricsConsent INSTANCE = new MetricsConsent();

  /**
   * Null until the IDE's startup sets it, and null again after stop.
   */
  private volatile Consumer<DialogResultCallback> dialog;

  public static MetricsConsent getInstance() {
    return INSTANCE;
  }

  public static State getState() {
    // The value is read on every call and never cached.
    String value = PreferencesWrapper.getInstance().getPrefs().get(KEY_STATE, null);
    if (value != null) {
      try {
        return State.valueOf(value);
      } catch (IllegalArgumentException ignored) {
        // an unknown value reads as the default
      }
    }
    // A missing or unknown value reads as ANONYMOUS_METRICS.
    return State.ANONYMOUS_METRICS;
  }

  public static void setState(State state) {
    // NO_METRICS can only be stored here; the dialog never stores it.
    PreferencesWrapper.getInstance().getPrefs().put(KEY_STATE, state.name());
  }

  /** Set by the IDE's startup: how it shows the consent dialog. */
  public void setDialog(Consumer<DialogResultCallback> dialog) {
    this.dialog = dialog;
  }

  /**
   * Shows the dialog when the IDE can; an accepted dialog stores PERSONAL_METRICS, a declined one
   * ANONYMOUS_METRICS, then the callback hears the answer. Returns whether the dialog was shown.
   */
  public boolean showDialogIfPossible(DialogResultCallback callback) {
    Consumer<DialogResultCallback> d = dialog;
    // Without a dialog nothing is stored and the callback is never called.
    if (d == null) {
      return false;
    }
    d.accept(accepted -> {
      // The state is stored before the callback, so the callback sees it.
      setState(accepted ? State.PERSONAL_METRICS : State.ANONYMOUS_METRICS);
      callback.onResult(accepted);
    });
    return true;
  }

  /** Shows the dialog only while the user has never chosen. */
  public void showDialogIfRequired(DialogResultCallback callback) {
    // This checks the raw key rather than getState, which defaults to ANONYMOUS_METRICS. Any
    // stored value, even an unknown one, counts as chosen.
    if (PreferencesWrapper.getInstance().getPrefs().get(KEY_STATE, null) == null) {
      showDialogIfPossible(callback);
    }
  }
}
