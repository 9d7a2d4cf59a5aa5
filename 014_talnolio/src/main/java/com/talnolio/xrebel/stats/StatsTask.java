/*
 * A unit of statistics work run through one call with no arguments.
 */
package com.talnolio.xrebel.stats;

public interface StatsTask {
  public void execute();
}
