/*
 * A read-only, non-focusable text pane that is filled by chained calls, each of which appends to
 * the end of its document and returns the pane. Plain text, bold text, bullets, icons and
 * clickable link components can be mixed in any order. Setting the honorDisplayProperties client
 * property makes the pane draw its text with the font and foreground colour set in the
 * constructor.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;
import com.talnolio.javarebel.idea.plugin.ui.OffsetIcon;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public final class InlineTextPane extends JTextPane {

    private final StyledDocument doc;

    public InlineTextPane() {
        doc = getStyledDocument();
        setEditable(false);
        setFocusable(false);
        setHighlighter(null);
        setOpaque(false);
        setBorder(JBUI.Borders.empty());
        putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
        setFont(GuideUIConstants.INSTRUCTIONS_FONT);
        setForeground(UIUtil.getLabelForeground());
    }

    /**
     * Returning true makes the pane follow the viewport width, so long instructions wrap instead
     * of scrolling sideways.
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    public InlineTextPane text(String content) {
        insert(content, null);
        return this;
    }

    public InlineTextPane bullet() {
        return text("• ");
    }

    public InlineTextPane bold(String content) {
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setBold(attributes, true);
        insert(content, attributes);
        return this;
    }

    public InlineTextPane icon(Icon icon) {
        // insertIcon places the icon at the caret, so the caret is first moved to the end to keep
        // the append order. The icon is wrapped in an OffsetIcon with offsets 0 and _5_PX.
        setCaretPosition(doc.getLength());
        insertIcon(new OffsetIcon(icon, 0, GuideUIConstants._5_PX));
        return this;
    }

    public InlineTextPane link(String label, ActionListener onClick) {
        JLabel link = new JHyperLabel(label, onClick);
        link.setFont(getFont());

        // The link's height is fixed to one text line, and its vertical alignment is set to ascent
        // divided by height so the link's baseline meets the text's baseline. For example, an
        // ascent of 12 and a height of 15 give an alignment of 0.8.
        FontMetrics fm = link.getFontMetrics(link.getFont());
        link.setPreferredSize(new Dimension(link.getPreferredSize().width, fm.getHeight()));
        link.setAlignmentY((float) fm.getAscent() / fm.getHeight());

        return component(link);
    }

    public InlineTextPane linkUrl(String label, String url) {
        return component(new JHyperLabel(label, url));
    }

    private InlineTextPane component(JComponent child) {
        // The style name includes the current document length, so each embedded component gets its
        // own style. A component inserted at length 42 uses the style "cmp_42". The component
        // replaces the single space inserted with that style. The plain space that follows keeps
        // later text from inheriting the component style.
        Style style = doc.addStyle("cmp_" + doc.getLength(), null);
        StyleConstants.setComponent(style, child);
        insert(" ", style);
        insert(" ", null);
        return this;
    }

    /**
     * Text is always inserted at the current end of the document. If the insert fails, it is
     * dropped silently and the call chain goes on.
     */
    private void insert(String content, AttributeSet attributes) {
        try {
            doc.insertString(doc.getLength(), content, attributes);
        } catch (BadLocationException ignored) {
        }
    }

}
