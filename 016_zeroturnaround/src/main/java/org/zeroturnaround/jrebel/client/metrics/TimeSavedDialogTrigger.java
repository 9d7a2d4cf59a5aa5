package org.zeroturnaround.jrebel.client.metrics;

import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Asks once for the user's redeploy time (the time-saved baseline) through the dialog the IDE
 * provides; a saved answer is remembered and not asked again.
 */
public class TimeSavedDialogTrigger {

  /** The user's answer: whether the values were saved. */
  public interface DialogResultCallback {
    void onResult(boolean saved);
  }

  /** Shows the IDE's time-saved dialog. */
  public interface DialogResultProvider {
    void show(DialogResultCallback callback);
  }

  static final String KEY_ASKED = "timesaved.dialog.saved";

  public static void init(DialogResultProvider provider) {
    // Shown on every init until a save. A dismissed dialog is asked again next time.
    if (!PreferencesWrapper.getInstance().getPrefs().getBoolean(KEY_ASKED, false)) {
      provider.show(saved -> {
        if (saved) {
          // Only a saved answer sets the flag.
          PreferencesWrapper.getInstance().getPrefs().putBoolean(KEY_ASKED, true);
        }
      });
    }
  }
}
