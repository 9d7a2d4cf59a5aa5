/*
 * Pairs a stats key name with a type that tells StatsFlusher how to merge its cached value into
 * StatsManager.
 */
package com.talnolio.xrebel.reporting;

public class Statistic {
    public String name;
    public StatisticType type;

    public Statistic(String name, StatisticType type) {
        this.name = name;
        this.type = type;
    }

    public enum StatisticType
    {
        COUNT, DEFAULT, MAX, THRESHOLD
    }

    @Override
    public String toString() {
        return name;
    }
}
