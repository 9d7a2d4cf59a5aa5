package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/** Remembers that the user has found the support dialog, so it need not be pointed out again. */
public class SupportDialogOnboardingNotifier {

  static final String KEY_OPENED = "support.dialog.opened";

  public static void recordSupportDialogOpened() {
    // Stays true once set, since nothing here clears it.
    PreferencesWrapper.getInstance().getPrefs().putBoolean(KEY_OPENED, true);
  }
}
