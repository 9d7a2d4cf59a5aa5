/*
 * Builds module-count metrics about how rebel-xml configuration is generated and sends them
 * through the IDE metrics service, both after a convert action and as a periodic status event.
 * getMetrics splits enabled IDE modules into IDE-generated and externally generated sets and
 * counts saved build tools for the external set. For separate events it also breaks the IDE set
 * down by autoconvert state. A shared scheduler runs a daily check, and each check sends the
 * status event only if none was recorded since this week's Monday; the send time is stored in
 * preferences from the interceptor's afterSending.
 */
package org.zeroturnaround.jrebel.client.feature.external;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

public class SharedRebelXmlGenerationMetrics {

  /**
   * Preference key holding the millisecond time of the last status send. When the key is absent,
   * it is read as -1, meaning never sent.
   */
  private static final String PREF_LAST_SENT = "ide.rebel-xml-config.last-send-time";

  private final Metrics metrics = IdeMetricsInstance.getInstance();
  private final ScheduledExecutorService executor = SharedScheduler.getExecutor();

  public void sendConvertMessage(
      RebelXmlAction action,
      int changedModules,
      BuildToolCountProvider provider
  ) {
    // The provider's available-project counts are passed as a supplier rather than computed here,
    // while the module metrics are gathered immediately.
    RebelXmlConfigMessageBuilder message = new RebelXmlConfigMessageBuilder(
        action, changedModules, getMetrics(true), () -> getAvailableProjectCounts(provider)
    );
    metrics.sendMessage(message);
  }

  public static Map<String, Object> getAdditionalMetrics() {
    return getMetrics(false);
  }

  /**
   * Counts go into string keys in insertion order. Example: 10 enabled modules, 6 of them
   * IDE-generated, give projects-external 4. If 4 of the 6 have autoconvert on and 1 of those 4 is
   * recently checked, projects-no-autoconvert is 2, projects-not-processed is 1 and
   * projects-no-external-plugin is 3.
   */
  private static Map<String, Object> getMetrics(boolean isSeparateEvent) {
    List<IdeModule> modules = getJRebelModules();

    Map<String, Object> result = new LinkedHashMap<>();
    result.put("projects-total", modules.size());

    List<IdeModule> ideGenModules = SharedExternalAutoConvert.filterToIdeGenerationModules(modules);
    result.put("ide.rebel-xml.projects-ide", ideGenModules.size());

    List<IdeModule> externalGenModules = subtract(modules, ideGenModules);
    result.put("ide.rebel-xml.projects-external", externalGenModules.size());
    result.putAll(getBuildToolCounts(externalGenModules));

    if (isSeparateEvent) {
      List<IdeModule> autoConvertModules =
          SharedExternalAutoConvert.filterToAutoconvertEnabledModules(ideGenModules);
      List<IdeModule> noAutoConvertModules = subtract(ideGenModules, autoConvertModules);
      result.put("projects-no-autoconvert", noAutoConvertModules.size());

      List<IdeModule> notProcessedModules =
          SharedExternalAutoConvert.filterRecentlyCheckedModules(autoConvertModules);
      result.put("projects-not-processed", notProcessedModules.size());

      List<IdeModule> noExternalPluginModules = subtract(autoConvertModules, notProcessedModules);
      result.put("projects-no-external-plugin", noExternalPluginModules.size());

      result.put(
          "global-no-autoconvert", IdeInstance.getInstance().isExternalAutoconvertDisabled()
      );
    }

    return result;
  }

  private static List<IdeModule> getJRebelModules() {
    List<IdeModule> result = new ArrayList<>();
    for (IdeModule module : IdeInstance.getInstance().getModules()) {
      if (module.isJRebelEnabled()) {
        result.add(module);
      }
    }
    return result;
  }

  private static Map<String, Object> getBuildToolCounts(List<IdeModule> externalGenModules) {
    Map<String, Object> result = new LinkedHashMap<>();
    int gradle = 0;
    int maven = 0;
    for (IdeModule module : externalGenModules) {
      // A module with any other saved tool, or with none, is counted in projects-external but in
      // neither tool count.
      BuildTool tool = module.getSavedRebelXmlBuildTool();
      if (tool == BuildTool.GRADLE) {
        gradle ++;
      } else if (tool == BuildTool.MAVEN) {
        maven++;
      }
    }
    result.put("ide.rebel-xml.projects-gradle", gradle);
    result.put("ide.rebel-xml.projects-maven", maven);
    return result;
  }

  /**
   * removeAll drops every element of list1 that equals one in list2, duplicates included, and
   * keeps the order of list1.
   */
  private static <T> List<T> subtract(List<T> list1, List<T> list2) {
    ArrayList<T> result = new ArrayList<>(list1);
    result.removeAll(list2);
    return result;
  }

  public void scheduleStatusMessage(BuildToolCountProvider provider) {
    SharedRebelXmlGenerationMetrics metrics = new SharedRebelXmlGenerationMetrics();
    Runnable task = () -> metrics.trySendStatus(provider);
    // The first run happens after one minute, then each later run starts one day after the
    // previous one finishes. The weekly limit is enforced in trySendStatus.
    executor.scheduleWithFixedDelay(task, 1, TimeUnit.DAYS.toMinutes(1), TimeUnit.MINUTES);
  }

  private void trySendStatus(BuildToolCountProvider provider) {
    long lastSent = prefs().getLong(PREF_LAST_SENT, -1);
    if (canNotSendStatusEvent(lastSent)) {
      return;
    }

    // The timestamp is written from afterSending instead of before the call, so the preference
    // changes only when the metrics service reaches that stage.
    MessageInterceptor interceptor = new AroundInterceptor() {
      @Override
      protected void afterSending(ReportMessage message) {
        prefs().putLong(PREF_LAST_SENT, System.currentTimeMillis());
      }
    };
    RebelXmlConfigMessageBuilder messge = new RebelXmlConfigMessageBuilder(
        RebelXmlAction.STATUS, 0, getMetrics(true), () -> getAvailableProjectCounts(provider)
    );
    metrics.sendMessage(messge, Collections.singletonList(interceptor));
  }

  /**
   * A value of -1 (never sent) always allows sending. Otherwise a send at or before this week's
   * Monday midnight allows another. Example: sent last Friday and now Wednesday, lastSent is below
   * Monday, so the event is sent.
   */
  private boolean canNotSendStatusEvent(long lastSent) {
    if (lastSent == -1) {
      return false;
    } else {
      return lastSent > startOfCurrentWeek();
    }
  }

  private long startOfCurrentWeek() {
    // Truncating to the day zeroes the time, then stepping back one day at a time reaches Monday
    // 00:00. On a Monday, no step is taken.
    Calendar cal = DateUtils.truncate(Time.calendar(), Calendar.DAY_OF_MONTH);
    while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
      cal.add(Calendar.DAY_OF_MONTH, -1);
    }
    return cal.getTimeInMillis();
  }

  private static Preferences prefs() {
    return PreferencesWrapper.getInstance().getPrefs();
  }

  public static Map<String, Object> getAvailableProjectCounts(BuildToolCountProvider provider) {
    BuildToolCount count = provider.getCount();

    Map<String, Object> result = new LinkedHashMap<>();
    result.put("ide.rebel-xml.projects-gradle-available", count.getGradleCount());
    result.put("ide.rebel-xml.projects-maven-available", count.getMavenCount());
    return result;
  }

  public static class BuildToolCount {

    private final int maven;
    private final int gradle;

    public BuildToolCount(int maven, int gradle) {
      this.maven = maven;
      this.gradle = gradle;
    }

    public int getMavenCount() {
      return maven;
    }

    public int getGradleCount() {
      return gradle;
    }
  }

  public interface BuildToolCountProvider {

    BuildToolCount getCount();
  }

}
