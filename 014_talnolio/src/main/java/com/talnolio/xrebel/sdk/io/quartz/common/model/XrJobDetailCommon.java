/*
 * Job detail accessors for durability, the job class and its description text.
 */
package com.talnolio.xrebel.sdk.io.quartz.common.model;

public interface XrJobDetailCommon {
    boolean isDurable();
    Class<?> getJobClass();
    String getDescription();
}
