/*
 * A label that behaves like a hyperlink: it shows a hand cursor and a link colour, switches to a
 * hover colour while the mouse is over it, and on click opens its URL, calls an action listener,
 * or both. The link and the listener are volatile fields that setters can replace after
 * construction, and the click handler reads them at click time. The colours are fixed when the
 * label is built, from a static provider if one was set beforehand, otherwise from the IDE tooltip
 * link colour. The URL also serves as the tooltip.
 */
package com.talnolio.javarebel.idea.plugin.settings.misc;

import com.intellij.ide.IdeTooltipManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.zeroturnaround.common.util.BrowserUtil;

public final class JHyperLabel extends JLabel {
  private final Color color;
  private final Color hoverColor;
  private volatile String link = null;
  private volatile ActionListener actionListener = null;
  /** Colour of links when the IDE sets one (else the tooltip link colour). */
  private static volatile Supplier<Color> defaultColourProvider = null;

  public JHyperLabel() {
    this(null, "JHyperLabel", null, null);
  }

  public JHyperLabel(String link) {
    this(null, "", link, null);
  }

  public JHyperLabel(String text, String link) {
    this(null, text, link, null);
  }

  public JHyperLabel(Icon icon, String text, String link, ActionListener actionListener) {
    // Text and icon are aligned to the right horizontally.
    super(text, icon, SwingConstants.RIGHT);
    this.link = link;
    this.actionListener = actionListener;
    this.setToolTipText(link);
    final JHyperLabel theLabel = this;

    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A disabled label ignores clicks, so neither the link nor the listener fires.
        if (isEnabled()) {
          // When both are set, the browser open starts on its own thread and the listener then
          // runs synchronously on the event thread.
          if (theLabel.link != null) {
            // open the link on a separate daemon thread
            Thread thr = new Thread(() -> BrowserUtil.silentOpenLink(theLabel.link), "JR_HYPERLABEL_CLICK");
            thr.setDaemon(true);
            thr.start();
          }
          if (theLabel.actionListener != null) {
            // The listener receives this label as the source, id 0 and the command "CLICK".
            theLabel.actionListener.actionPerformed(new ActionEvent(theLabel, 0, "CLICK"));
          }
        }
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        // Hovering only swaps the foreground colour, and mouseExited restores the normal colour.
        JHyperLabel.this.setForeground(hoverColor);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        JHyperLabel.this.setForeground(color);
      }
    });
    // The colours are read once, here, so a provider installed later affects only labels created
    // after it is installed.
    color = getNormalColor();
    hoverColor = getHoverColor();
    setForeground(color);
  }

  public JHyperLabel(String text, ActionListener actionListener) {
    this(null, text, null, actionListener);
  }

  public void setMouseClickActionListener(ActionListener listener) {
    this.actionListener = listener;
  }

  public String getLink() {
    return link;
  }

  public void setLink(String url) {
    this.link = url;
    if (this.link != null) {
      this.setToolTipText(this.link);
    } else {
      // A null link removes the tooltip, and clicks then reach only the listener.
      this.setToolTipText(null);
    }
  }

  /**
   * The hover colour is halfway between the tooltip text colour and the link colour, and it
   * ignores the default provider.
   */
  private Color getHoverColor() {
    return mix(
        IdeTooltipManager.getInstance().getTextForeground(true),
        IdeTooltipManager.getInstance().getLinkForeground(true)
    );
  }

  /**
   * This is global across all labels and applies only to labels constructed after the call.
   */
  public static void setDefaultColourProvider(Supplier<Color> provider) {
    defaultColourProvider = provider;
  }

  private Color getNormalColor() {
    Supplier<Color> provider = defaultColourProvider;
    if (provider != null) {
      return provider.get();
    }
    return IdeTooltipManager.getInstance().getLinkForeground(true);
  }

  private Color mix(Color a, Color b) {
    // Averages each RGB channel with integer division and drops alpha. For example, (0,0,0) mixed
    // with (0,128,255) gives (0,64,127).
    return new Color((a.getRed() + b.getRed()) / 2, (a.getGreen() + b.getGreen()) / 2, (a.getBlue() + b.getBlue()) / 2);
  }
}
