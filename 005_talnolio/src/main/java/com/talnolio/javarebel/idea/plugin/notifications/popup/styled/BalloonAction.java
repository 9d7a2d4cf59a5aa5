/*
 * Binds a string id to a callback so that a link in balloon HTML can trigger code. Constructing an
 * instance registers it in one static map keyed by its href, and isAction and run later test and
 * dispatch a clicked href against that map.
 */
package com.talnolio.javarebel.idea.plugin.notifications.popup.styled;

import java.util.HashMap;

public class BalloonAction {

  public static final String BALLOON_ACTION_PREFIX = "balloon-action:";

  private final String href;

  private final Runnable runnable;

  private final static HashMap<String, BalloonAction> balloonActions = new HashMap<String, BalloonAction>();

  public BalloonAction(String id, Runnable runnable) {
    this.href = BALLOON_ACTION_PREFIX + id;
    this.runnable = runnable;
    // A second action built with the same id replaces the earlier one in the map, so run() reaches
    // only the newest callback.
    balloonActions.put(href, this);
  }

  public String href() {
    return href;
  }

  public static boolean isAction(String href) {
    return href != null && href.startsWith(BalloonAction.BALLOON_ACTION_PREFIX);
  }

  public static void run(String href) {
    if (href != null) {
      BalloonAction action = balloonActions.get(href);
      if (action != null) {
        action.runnable.run();
      }
    }
  }


}
