/*
 * Builds and shows plugin popups through a fluent builder. create() returns a JRebelPopup that
 * collects title, text, type and listener, or wraps a CustomNotification; the text is wrapped to
 * about 70 characters with <br/>. execute() drops the popup when notifications are off or the same
 * text was accepted within the last 3 seconds, and otherwise runs it on the shared executor. A
 * plain popup becomes an IdeaBalloon at once. A custom notification goes into a queue that is
 * drained one entry at a time on the Swing event thread, and the next entry starts only when the
 * current one's close listener calls popupDone.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkListener;

import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;

public class PopupManager {

  private static final int MAX_CHARS_IN_TEXT_LINE = 70;

  /**
   * This is the length of the duplicate-suppression window, in milliseconds.
   */
  private static final long REPETITIVE_PERIOD = 3000L;

  private static final Executor executor = ExecutorUtil.newSingleThreadExecutor("rebel-ide-popup-%d");

  /**
   * Custom notifications waiting to be shown; every access synchronizes on the list itself.
   */
  private final LinkedList<Runnable> queue = new LinkedList<>();

  private volatile String lastText = "";

  private volatile long lastTime = 0L;

  /**
   * True from the moment a queued notification is dispatched until its close listener fires; while
   * it is true, new entries only wait in the queue.
   */
  private volatile boolean busy = false;

  private static PopupManager instance;

  public synchronized static PopupManager getInstance() {
    if (instance == null) {
      instance = new PopupManager();
    }
    return instance;
  }

  private PopupManager() {
  }

  public JRebelPopup create() {
    return new JRebelPopup(null);
  }

  public JRebelPopup create(Project context) {
    return new JRebelPopup(context);
  }

  public class JRebelPopup implements Runnable {

    private CustomNotification customNotification;

    private PopupData data = new PopupData();

    private JRebelPopup(Project context) {
      data.setProject(context);
    }

    public JRebelPopup setCustomNotification(CustomNotification customNotification) {
      this.customNotification = customNotification;
      return this;
    }

    public void execute() {
      if (!JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled() || isRepetitive()) {
        return;
      }
      // run() executes on the executor thread, not on the thread that called execute().
      executor.execute(this);
    }

    private boolean isRepetitive() {
      // For example, with text "Reloaded" accepted at time T, the same text at T+1000 is dropped,
      // and at T+4000 it is shown again. A null text never matches, because equals(null) is false.
      if (lastText.equals(data.getText()) && lastTime > System.currentTimeMillis() - REPETITIVE_PERIOD) {
        return true;
      }
      // Only accepted popups move the timestamp, so each duplicate is measured against the last
      // accepted one. A null text updates the time but keeps the previous lastText.
      lastTime = System.currentTimeMillis();
      lastText = data.getText() == null ? lastText : data.getText();
      return false;
    }

    public JRebelPopup setText(String text) {
      // The text must be non-null, because split reads its length.
      data.setText(split(text));
      return this;
    }

    private String split(String text) {
      // Text of 70 characters or fewer is kept unchanged. So is text that already contains <br/>,
      // even when spaces appear inside the tag, because all whitespace is removed before that
      // check.
      if (text.length() <= MAX_CHARS_IN_TEXT_LINE || text.replaceAll("\\s+", "").contains("<br/>")) return text;

      StringBuilder result = new StringBuilder();
      StringBuilder strb = new StringBuilder();
      // Greedy wrap: words are split on whitespace runs and each is appended with one trailing
      // space. A line is flushed before a word that would take it past 70 characters; for example,
      // a 40-character word plus its space (41) followed by a 35-character word (76) breaks
      // between them. A single word longer than 70 stays unbroken on its own line.
      for (String word : text.split("\\s+")) {
        if (strb.length() > 0 && strb.length() + word.length() > MAX_CHARS_IN_TEXT_LINE) {
          result.append(strb.toString());
          result.append("<br/>");
          strb.delete(0, strb.length());
        }
        strb.append(word).append(" ");
      }
      result.append(strb.toString());

      return result.toString();
    }

    public JRebelPopup setTitle(String title) {
      data.setTitle(title);
      return this;
    }

    public JRebelPopup setType(PopupData.Type type) {
      data.setType(type);
      return this;
    }

    public PopupData.Type getType() {
      return data.getType();
    }

    public JRebelPopup setListener(HyperlinkListener listener) {
      data.setListener(listener);
      return this;
    }

    @Override
    public void run() {
      // The close listener is registered before queuing, so closing the notification always lets
      // the queue move on.
      if (customNotification != null) {
        customNotification.addListener(PopupManager.this::popupDone);
        queuePopup(() -> customNotification.showNotification());
      } else {
        if (data.getText() == null) data.setText("Message missing.");

        Level level;
        // Every type other than ERROR or WARNING is shown at INFO level.
        switch (data.getType()) {
          case ERROR:
            level = Level.ERROR;
            break;

          case WARNING:
            level = Level.WARNING;
            break;

          default:
            level = Level.INFO;
            break;
        }

        (new IdeaBalloon(data.getTitle(), data.getText(), level, false)).setProject(data.getProject()).show();
      }
    }

    private void queuePopup(Runnable runnable) {
      synchronized (queue) {
        queue.add(runnable);
        // A new entry starts at once only when nothing is showing; otherwise it waits until
        // popupDone pulls it off the queue.
        if (!busy) {
          nextPopup();
        }
      }
    }

  }

  /**
   * Called through a custom notification's close listener; it clears the busy flag and dispatches
   * the next queued entry, if there is one.
   */
  private void popupDone() {
    busy = false;
    nextPopup();
  }

  private void nextPopup() {
    synchronized (queue) {
      if (!queue.isEmpty()) {
        busy = true;
        // The entry is run on the Swing event thread because it shows UI; busy stays true until
        // that notification reports closing.
        SwingUtilities.invokeLater(queue.removeFirst());
      }
    }
  }

}
