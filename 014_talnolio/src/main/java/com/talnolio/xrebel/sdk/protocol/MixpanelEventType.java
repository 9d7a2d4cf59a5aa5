package com.talnolio.xrebel.sdk.protocol;

/**
 * Chooses whether an event sets properties, tracks, or does both.
 */
public enum MixpanelEventType {
  /**
   * Set a user property for a user triggering the events.
   */
  SET,

  /**
   * Track an event for a user triggering the events.
   */
  TRACK,

  /**
   * Track an event and set user properties for a user triggering the events.
   */
  TRACKSET
}
