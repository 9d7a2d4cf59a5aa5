package org.zeroturnaround.jrebel.ide.common.ui.timesaved;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * The "time saved" baseline: how long a build and redeploy of the user's application takes
 * without JRebel, against which the time JRebel saves is counted. The OK action stores it in the
 * shared preferences (timesaved.redeploy.seconds). The IDE supplies its scaled insets and sizes.
 */
public abstract class TimeSavedDialogFactory {

  static final String KEY_REDEPLOY_SECONDS = "timesaved.redeploy.seconds";
  static final int DEFAULT_SECONDS = 60;

  /**
   * Only the panel made last is kept; isModified and okAction read it, and before any panel exists
   * they do nothing.
   */
  private JSpinner seconds;

  public abstract Insets createInsets(int top, int left, int bottom, int right);

  public abstract Dimension createDimension(int width, int height);

  public JComponent createCenterPanel() {
    return createCenterPanel(10, 10);
  }

  public JComponent createCenterPanel(int top, int bottom) {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    // Left and right are fixed at 10; the IDE scales all four through createInsets.
    Insets insets = createInsets(top, 10, bottom, 10);
    panel.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
    panel.add(new JLabel("How long does it take to build and redeploy your application without the agent?"));
    int stored = PreferencesWrapper.getInstance().getPrefs().getInt(KEY_REDEPLOY_SECONDS, DEFAULT_SECONDS);
    // The range is 1 to 86400 seconds (24 hours) in steps of 5; a stored value outside it makes
    // SpinnerNumberModel throw.
    seconds = new JSpinner(new SpinnerNumberModel(stored, 1, 24 * 3600, 5));
    // Only the width is scaled; the height stays the spinner's own.
    seconds.setPreferredSize(createDimension(80, seconds.getPreferredSize().height));
    JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    row.add(seconds);
    row.add(new JLabel(" seconds"));
    panel.add(row);
    return panel;
  }

  /** Whether the panel made last shows another value than the stored one. */
  public boolean isModified() {
    return seconds != null
        && ((Number) seconds.getValue()).intValue() != PreferencesWrapper.getInstance().getPrefs().getInt(KEY_REDEPLOY_SECONDS, DEFAULT_SECONDS);
  }

  /** Stores the value of the panel made last. */
  public Runnable okAction() {
    // The spinner value is read when the action runs, not when the action is made.
    return () -> {
      if (seconds != null) {
        PreferencesWrapper.getInstance().getPrefs().putInt(KEY_REDEPLOY_SECONDS, ((Number) seconds.getValue()).intValue());
      }
    };
  }
}
