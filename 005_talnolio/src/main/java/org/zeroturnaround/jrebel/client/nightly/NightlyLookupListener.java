package org.zeroturnaround.jrebel.client.nightly;

/** Hears the answer of a nightly build lookup. */
public interface NightlyLookupListener {

  /**
   * Called on the scheduler thread, not the UI thread.
   */
  void gotResponse(NightlyDto dto);

  /**
   * Also called when no build service URL is configured.
   */
  void gotError();
}
