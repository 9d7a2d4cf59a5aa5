package org.zeroturnaround.jrebel.ide.common.nps;

/** Hears what the user does with the score survey. */
public interface NPSListener {

  /**
   * Called when the survey appears. IdeNPSShower stores the shown flag here.
   */
  void onShow();

  /** The user picked a score from 0 to 10. */
  void onSelected(int rating);

  /** The survey was closed without a score. */
  void onCancel();
}
