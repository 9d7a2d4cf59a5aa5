package com.talnolio.jrebel.remoting.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MathsUtil {

  /**
   * An empty list gives 0, and the same holds for median and deviation.
   */
  public static double getMean(List<Integer> values) {
    if (values.isEmpty()) {
      return 0;
    }
    double sum = 0;
    for (Integer value : values) {
      sum += value;
    }
    return sum / values.size();
  }

  /** The middle value, or the mean of the two middle values for an even count. */
  public static double getMedian(List<Integer> values) {
    if (values.isEmpty()) {
      return 0;
    }
    List<Integer> sorted = new ArrayList<Integer>(values);
    Collections.sort(sorted);
    int middle = sorted.size() / 2;
    if (sorted.size() % 2 == 1) {
      return sorted.get(middle);
    }
    // For an even count, [1, 2, 3, 4] gives (2 + 3) / 2.0 = 2.5.
    return (sorted.get(middle - 1) + sorted.get(middle)) / 2.0;
  }

  /** Population standard deviation. */
  public static double getStdDev(List<Integer> values) {
    if (values.isEmpty()) {
      return 0;
    }
    double mean = getMean(values);
    double sum = 0;
    for (Integer value : values) {
      sum += (value - mean) * (value - mean);
    }
    // Divides by n, not n - 1: [2, 4, 4, 4, 5, 5, 7, 9] has mean 5 and gives 2.
    return Math.sqrt(sum / values.size());
  }

  /** Rounds to the nearest hundred: 1249 gives 1200, 1250 gives 1300. */
  public static double roundTo100(double value) {
    // Math.round rounds halves up, so -150 gives -100.
    return Math.round(value / 100.0) * 100.0;
  }
}
