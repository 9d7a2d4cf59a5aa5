package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the observers that want to hear of redeploys (such as the licence server's usage
 * statistics).
 */
public class StatisticsCollectorFactory {

  private static final StatisticsCollectorFactory instance = new StatisticsCollectorFactory();

  /**
   * Copy-on-write lets observers be added during a notification. The running loop sees the list as
   * it was when it started.
   */
  private final List<Runnable> redeployStatisticsObservers = new CopyOnWriteArrayList<Runnable>();

  public static StatisticsCollectorFactory getInstance() {
    return instance;
  }

  public void addRedeployStatisticsObserver(Runnable observer) {
    redeployStatisticsObservers.add(observer);
  }

  public void notifyRedeployStatisticsObservers() {
    for (Runnable observer : redeployStatisticsObservers) {
      // An observer that throws stops the remaining ones, and the exception reaches the caller.
      observer.run();
    }
  }
}
