/*
 * Adds an int priority accessor to everything XrTriggerQ1 declares.
 */
package com.talnolio.xrebel.sdk.io.quartz.q1.model;

public interface XrTriggerQ16 extends XrTriggerQ1 {
    int getPriority();
}
