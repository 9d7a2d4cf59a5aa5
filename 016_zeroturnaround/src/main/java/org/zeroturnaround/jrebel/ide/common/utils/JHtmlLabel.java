package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

/**
 * A label showing HTML whose links can be clicked: a click on a link tells the listeners its href.
 */
public class JHtmlLabel extends JLabel {

  /** Hears clicks on the label's links. */
  public interface LinkListener {
    void linkClicked(JHtmlLabel label, String href);
  }

  /**
   * Copy-on-write so a listener may add or remove listeners while a click is being delivered.
   */
  private final List<LinkListener> listeners = new CopyOnWriteArrayList<>();

  public JHtmlLabel(String html) {
    // Swing renders HTML only when the text starts with <html>, so other text is wrapped.
    super(html.startsWith("<html>") ? html : "<html>" + html + "</html>");
    MouseAdapter mouse = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        String href = getLinkAt(e.getPoint());
        if (href != null) {
          for (LinkListener listener : listeners) {
            listener.linkClicked(JHtmlLabel.this, href);
          }
        }
      }

      @Override
      public void mouseMoved(MouseEvent e) {
        // A null cursor falls back to the parent's cursor when the mouse is away from links.
        setCursor(getLinkAt(e.getPoint()) != null ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
      }
    };
    addMouseListener(mouse);
    addMouseMotionListener(mouse);
  }

  public void addLinkListener(LinkListener listener) {
    listeners.add(listener);
  }

  public void removeLinkListener(LinkListener listener) {
    listeners.remove(listener);
  }

  /** The href of the link at the point of the label, or null. */
  public String getLinkAt(Point point) {
    // Swing keeps the rendered HTML view in this client property; it is null when the text is not
    // HTML.
    View view = (View) getClientProperty(BasicHTML.propertyKey);
    if (view == null) {
      return null;
    }
    // The view lays out inside the insets, so the point is mapped against the inner area.
    Rectangle bounds = new Rectangle(getInsets().left, getInsets().top,
        getWidth() - getInsets().left - getInsets().right, getHeight() - getInsets().top - getInsets().bottom);
    int pos = view.viewToModel(point.x, point.y, bounds, new Position.Bias[1]);
    Document doc = view.getDocument();
    if (!(doc instanceof StyledDocument) || pos < 0) {
      return null;
    }
    Element element = ((StyledDocument) doc).getCharacterElement(pos);
    // In an HTML document a link's attributes sit under the A tag key as a nested attribute set.
    Object anchor = element.getAttributes().getAttribute(HTML.Tag.A);
    if (anchor instanceof AttributeSet) {
      Object href = ((AttributeSet) anchor).getAttribute(HTML.Attribute.HREF);
      return href == null ? null : href.toString();
    }
    return null;
  }
}
