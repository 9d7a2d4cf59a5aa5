package com.talnolio.jrebel.ide.common.guide.metrics;

import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Keeps what happened to the setup guide: its overall state and the user's choices (kept in the
 * shared preferences), how many guide windows are open, and whether it is scheduled to open; each
 * event is logged.
 */
public class SetupGuideMessenger {

  private static final Log log = Log.getInstance(SetupGuideMessenger.class);

  public enum OverallState {
    SHOWN, CLOSED, NOT_APPLICABLE, DISABLED_BY_FLAG, DISABLED_FROM_UI, NO_JAVA_PROJECTS
  }

  /** Set to true in the configuration to never show the guide. */
  static final String DISABLED_PROPERTY = "rebel.ide.setupguide.disabled";
  private static final String KEY_STATE = "setupguide.state";
  private static final String KEY_AUTOCOMPILE = "setupguide.autocompile";

  private final AtomicInteger openCount = new AtomicInteger();
  private volatile boolean scheduled;

  public OverallState getOverallState() {
    // null when nothing is stored or the stored name matches no constant; callers must handle
    // null.
    String value = prefs().get(KEY_STATE, null);
    if (value != null) {
      try {
        return OverallState.valueOf(value);
      } catch (IllegalArgumentException ignored) {
        // unknown states read as none
      }
    }
    return null;
  }

  public void setGuideState(OverallState state) {
    // state.name() is what getOverallState reads back with valueOf; a null state throws here.
    prefs().put(KEY_STATE, state.name());
    event("state " + state);
  }

  public boolean isDisabledInConfiguration() {
    // An unset property reads as false; only "true", in any case, disables.
    return Boolean.parseBoolean(JRebelConfiguration.getDefault().getCustomProperty(DISABLED_PROPERTY));
  }

  public boolean isDisabledFromUi() {
    return getOverallState() == OverallState.DISABLED_FROM_UI;
  }

  public void incrementOpenCount() {
    openCount.incrementAndGet();
    // An open window takes over from a pending schedule.
    scheduled = false;
  }

  public void decrementOpenCount() {
    // Never below zero, so an extra decrement cannot hide a later open window.
    openCount.updateAndGet(n -> Math.max(0, n - 1));
  }

  public boolean isGuideOpenedOrScheduled() {
    // True from scheduling until a window opens, and while any window is open.
    return openCount.get() > 0 || scheduled;
  }

  public void guideScheduledToOpen() {
    scheduled = true;
    event("scheduled to open");
  }

  public void guideOpened() {
    event("opened");
  }

  public void guideOpenedFromMenu() {
    event("opened from menu");
  }

  public void guideClosed() {
    event("closed");
  }

  public void guideDisabled() {
    event("disabled by configuration");
  }

  public void guideDisabledUi() {
    event("disabled from the guide");
  }

  public void guideAutocompileEnable() {
    prefs().put(KEY_AUTOCOMPILE, "enabled");
    event("automatic compilation enabled");
  }

  public void guideAutocompileSkipped() {
    prefs().put(KEY_AUTOCOMPILE, "skipped");
    event("automatic compilation skipped");
  }

  public boolean isAutocompileEnabled() {
    // Only the exact texts written by the two methods above count; a missing value means neither.
    return "enabled".equals(prefs().get(KEY_AUTOCOMPILE, null));
  }

  public boolean isAutocompileSkipped() {
    return "skipped".equals(prefs().get(KEY_AUTOCOMPILE, null));
  }

  public void statisticsSaved() {
    event("statistics saved");
  }

  public void statisticsSkipped() {
    event("statistics skipped");
  }

  private static void event(String what) {
    log.debug("Setup guide: {}", what);
  }

  private static Preferences prefs() {
    return PreferencesWrapper.getInstance().getPrefs();
  }
}
