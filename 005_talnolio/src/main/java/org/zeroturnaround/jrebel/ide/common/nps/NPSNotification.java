package org.zeroturnaround.jrebel.ide.common.nps;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

/**
 * The score survey window: a question, the scores 0 to 10 and a close button, at the top right of
 * its frame. Picking a score closes it; {@link #getRating()} is -1 until a score is picked.
 */
public abstract class NPSNotification extends JWindow {

  /** Icons the survey shows; the IDE supplies them. */
  public enum IconID {
    CLOSE_VIEW_ECLIPSE,
    JREBEL_WHITE_THEME_ICON
  }

  protected final JFrame parent;
  /**
   * -1 means no score yet. Buttons set it on the event thread, and other threads may read it,
   * hence volatile.
   */
  private volatile int rating = -1;

  public NPSNotification(JFrame parent) {
    super(parent);
    this.parent = parent;
    JPanel root = new JPanel(new BorderLayout());
    Insets insets = createInsets(10, 10, 10, 10);
    root.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
    JPanel header = new JPanel(new BorderLayout());
    header.add(new JLabel("How likely are you to recommend this plug-in to a friend or colleague?",
        getIconForID(IconID.JREBEL_WHITE_THEME_ICON), JLabel.LEFT), BorderLayout.CENTER);
    JButton close = new JButton(getIconForID(IconID.CLOSE_VIEW_ECLIPSE));
    // Closing with this button leaves the rating at -1.
    close.addActionListener(e -> dispose());
    header.add(close, BorderLayout.EAST);
    root.add(header, BorderLayout.NORTH);
    JPanel scores = new JPanel(new FlowLayout(FlowLayout.LEFT));
    // Eleven buttons, for scores 0 through 10.
    for (int i = 0; i <= 10; i++) {
      // The lambda needs an effectively final copy, because i keeps changing.
      int score = i;
      JButton button = new JButton(String.valueOf(i));
      button.addActionListener(e -> {
        // Set before dispose, so code reacting to the window closing already sees the score.
        rating = score;
        dispose();
      });
      scores.add(button);
    }
    root.add(scores, BorderLayout.CENTER);
    setContentPane(root);
    // pack comes before relocation, because the position depends on the window's width.
    pack();
    // Without a frame the window keeps its default location.
    if (parent != null) {
      relocateNotification();
    }
  }

  /** The picked score, or -1. */
  public int getRating() {
    return rating;
  }

  /** Places the window at the top right of its frame. */
  public void relocateNotification() {
    // With a frame at x=100 and width 1200 and a window 400 wide, x = 100 + 1200 - 400 - 30 = 870.
    // The window sits 50 pixels below the frame's top.
    setLocation(parent.getX() + parent.getWidth() - getWidth() - 30, parent.getY() + 50);
  }

  /**
   * Called from the constructor, before a subclass's own fields are initialized.
   */
  public abstract Icon getIconForID(IconID id);

  protected Insets createInsets(int top, int left, int bottom, int right) {
    return new Insets(top, left, bottom, right);
  }
}
