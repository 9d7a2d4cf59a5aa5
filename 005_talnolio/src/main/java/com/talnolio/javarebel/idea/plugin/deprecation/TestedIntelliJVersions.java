/*
 * IDE versions named by the NeededFor and NeededUntil annotations, declared from oldest to newest.
 */
package com.talnolio.javarebel.idea.plugin.deprecation;

public enum TestedIntelliJVersions {
  IJ_2016_2, IJ_2017_1, IJ_2017_2, IJ_2017_3, IJ_2018_1, IJ_2018_2, IJ_2018_3, IJ_2019_1, IJ_2019_2, IJ_2019_3, IJ_2020_1, IJ_2020_2, IJ_2020_3, IJ_2021_1, IJ_2021_2, IJ_2022_3, IJ_2023_1, IJ_2023_3, IJ_2024_1, IJ_2024_3, IJ_2025_1, IJ_2025_2, IJ_2025_3, IJ_2026_1
}
