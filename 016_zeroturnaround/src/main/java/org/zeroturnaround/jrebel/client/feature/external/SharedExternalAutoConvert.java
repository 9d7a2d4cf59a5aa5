package org.zeroturnaround.jrebel.client.feature.external;

import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Picks the modules that the automatic switch to build tool rebel.xml generation works on: JRebel
 * modules that the IDE generates for, not converted by hand, and whose last build tool check did
 * not fail within the last week.
 */
public class SharedExternalAutoConvert {

  private static final long RECHECK_AFTER_MS = TimeUnit.DAYS.toMillis(7);

  /**
   * @param probe checks the candidates with the build tool and returns those to convert
   */
  public static List<IdeModule> filterModules(List<IdeModule> modules, Function<List<IdeModule>, List<IdeModule>> probe) {
    List<IdeModule> candidates = filterToAutoconvertEnabledModules(filterToIdeGenerationModules(modules));
    candidates.removeAll(filterRecentlyCheckedModules(candidates));
    if (candidates.isEmpty()) {
      return candidates;
    }
    return probe.apply(candidates);
  }

  public static List<IdeModule> filterToIdeGenerationModules(List<IdeModule> modules) {
    List<IdeModule> result = new ArrayList<>();
    for (IdeModule module : modules) {
      if (module.isIdeRebelXmlGenerationType()) {
        result.add(module);
      }
    }
    return result;
  }

  public static List<IdeModule> filterToAutoconvertEnabledModules(List<IdeModule> modules) {
    List<IdeModule> result = new ArrayList<>();
    for (IdeModule module : modules) {
      if (!module.isExternalGenerationNoAutoconvert()) {
        result.add(module);
      }
    }
    return result;
  }

  /** The modules whose build tool check failed less than a week ago. */
  public static List<IdeModule> filterRecentlyCheckedModules(List<IdeModule> modules) {
    long now = System.currentTimeMillis();
    List<IdeModule> result = new ArrayList<>();
    for (IdeModule module : modules) {
      long failedAt = module.getLastExternalCheckFailedTimestamp();
      if (failedAt > 0 && now - failedAt < RECHECK_AFTER_MS) {
        result.add(module);
      }
    }
    return result;
  }
}
