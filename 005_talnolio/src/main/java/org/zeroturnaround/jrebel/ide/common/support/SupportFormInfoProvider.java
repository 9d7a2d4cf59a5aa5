package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * What the support form shows and attaches: the stored email and comment of the last form, and
 * the log files of the IDE, the plug-in and the debugger integration.
 */
public abstract class SupportFormInfoProvider {

  static final String KEY_COMMENT = "support.comment";
  static final String KEY_EMAIL = "support.email";

  /** null forgets the stored comment. */
  public static void storeComment(@Nullable String comment) {
    store(KEY_COMMENT, comment);
  }

  public static void storeEmail(@Nullable String email) {
    store(KEY_EMAIL, email);
  }

  /**
   * null removes the key instead of storing a value.
   */
  private static void store(String key, String value) {
    if (value == null) {
      PreferencesWrapper.getInstance().getPrefs().remove(key);
    } else {
      PreferencesWrapper.getInstance().getStringPref(key, null).setValue(value);
    }
  }

  public String getStoredComment() {
    return PreferencesWrapper.getInstance().getStringPref(KEY_COMMENT, null).getValue();
  }

  public String getStoredEmail() {
    return PreferencesWrapper.getInstance().getStringPref(KEY_EMAIL, null).getValue();
  }

  /** The log files that exist, to attach to the ticket. */
  public List<File> getLogFiles() {
    List<File> files = new ArrayList<>();
    File logDir = new File(JRebelConfiguration.getDefault().getLogDir());
    // Order: IDE log, plug-in log, then the debugger log only when the IDE names one.
    File[] candidates = {getIdeLogFile(), new File(logDir, "jrebel-idea.log"),
        getIdeDebuggerLogName() != null ? new File(logDir, getIdeDebuggerLogName()) : null};
    for (File file : candidates) {
      // Skips missing files and anything that is not a regular file, so nothing absent is
      // attached.
      if (file != null && file.isFile()) {
        files.add(file);
      }
    }
    return files;
  }

  @NotNull
  public abstract String getTooltipHowToChangeLogLevel();

  @NotNull
  public abstract File getIdeLogFile();

  @Nullable
  protected abstract String getIdeDebuggerLogName();
}
