/*
 * Custom-painted rounded button used by the guide step cards, handling mouse events itself instead
 * of through listeners. A left-button press arms it, a release while armed calls the listener, and
 * leaving the component disarms it. Disabled, pressed, hovered and idle states each select a
 * different fill colour. The deemphasized flag switches to a secondary style with a 1px border and
 * secondary colours. The volatile fields pressed and hovered are read when the button paints.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;

public class SkipButton extends JComponent {

    private volatile boolean pressed = false;
    private volatile boolean hovered = false;

    private final StepPanel.Listener listener;
    private boolean deemphasized = false;
    /**
     * Default label, kept unless setButtonText replaces it.
     */
    private String buttonText = "Mark as done";

    public SkipButton(StepPanel.Listener listener) {
        setPreferredSize(GuideUIConstants.BUTTON_SIZE);
        // Enabling mouse events makes processMouseEvent receive them even with no mouse listener
        // registered.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);

        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.listener = listener;
    }

    private RenderingHints getRenderingHints() {
        final Map<RenderingHints.Key, Object> renderHintsMap = new LinkedHashMap<>();
        renderHintsMap.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        renderHintsMap.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        return new RenderingHints(renderHintsMap);
    }

    @Override
    public boolean contains(int x, int y) {
        int mx = getSize().width / 2;
        int my = getSize().height / 2;
        // The hit test is a circle centred on the component whose radius is half the width. For a
        // 100x30 button, mx=50 and my=15: the point (0,15) gives 2500 <= 2500 and is inside, while
        // the corner (0,0) gives 2725 > 2500 and is outside.
        return (mx - x) * (mx - x) + (my - y) * (my - y) <= mx * mx;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The hand cursor is shown only while the button is enabled, and the repaint switches to
        // the disabled colours.
        setCursor(enabled ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
        repaint();
    }

    @Override
    public void paint(Graphics g) {
        final Graphics2D g2 = (Graphics2D) g;

        final Rectangle rect = getBounds();
        final Shape roundedRect = getRoundedButtonShape(rect.getWidth(), rect.getHeight());
        g2.setRenderingHints(getRenderingHints());

        // Fill
        g2.setPaint(getActiveBackgroundColor());
        g2.fill(roundedRect);

        if (isDeemphasized()) {
            // Draw secondary button border
            g2.setPaint(isEnabled() ?
                    GuideUIConstants.SECONDARY_BUTTON_BORDER_COLOR :
                    GuideUIConstants.SECONDARY_BUTTON_DISABLED_BORDER_COLOR);
            Stroke oldStroke = g2.getStroke();
            g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(roundedRect);
            // The previous stroke is restored so later painting with this Graphics is not
            // affected.
            g2.setStroke(oldStroke);
        }

        // Paint text
        g2.setColor(getActiveForegroundColor());
        g2.setFont(GuideUIConstants.BUTTON_FONT);
        final FontMetrics fm = g2.getFontMetrics(GuideUIConstants.BUTTON_FONT);
        // The x value centres the text horizontally, and the y value places the baseline. For
        // example, height 30, font height 16 and max descent 4 give a baseline of 15+8-4=19.
        g2.drawString(
                getButtonText(),
                rect.width / 2 - fm.stringWidth(getButtonText()) / 2,
                rect.height / 2 + fm.getHeight() / 2 - fm.getMaxDescent()
        );
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    protected boolean isDeemphasized() {
        return deemphasized;
    }

    public void setDeemphasized(boolean deemphasized) {
        this.deemphasized = deemphasized;
    }

    @Override
    public void processMouseEvent(MouseEvent e) {
        // While disabled, no press or hover tracking happens and the event is only passed on.
        if (!isEnabled()) {
            super.processMouseEvent(e);
            return;
        }

        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                if (e.getButton() == MouseEvent.BUTTON1) {
                    pressed = true;
                    repaint();
                }
                break;
            case MouseEvent.MOUSE_RELEASED:
                // A click fires only when a BUTTON1 press on this button was not cancelled by
                // leaving it. The listener runs before pressed is cleared.
                if (pressed) {
                    listener.onClick();
                    pressed = false;
                    repaint();
                }
                break;
            case MouseEvent.MOUSE_ENTERED:
                hovered = true;
                repaint();
                break;
            case MouseEvent.MOUSE_EXITED:
                // Leaving the button cancels a pending press, so a later release does not click.
                hovered = false;
                if (pressed) {
                    pressed = false;
                }
                repaint();
                break;
        }
        super.processMouseEvent(e);
    }

    private Shape getRoundedButtonShape(double width, double height) {
        // When deemphasized, the shape is offset by half the stroke and shrunk by the full stroke
        // so the 1px border stays inside the bounds; for width 100 the rectangle spans 0.5 to
        // 99.5.
        double stroke = 0, inset = 0;
        if (isDeemphasized()) {
            stroke = 1.0;
            inset = 1.0 / 2.0;
        }
        return new RoundRectangle2D.Double(
                inset,
                inset,
                width - stroke,
                height - stroke,
                GuideUIConstants.BUTTON_ARC_SIZE.width,
                GuideUIConstants.BUTTON_ARC_SIZE.height
        );
    }

    private Color getActiveForegroundColor() {
        if (!isEnabled()) {
            return GuideUIConstants.BUTTON_DISABLED_TEXT_COLOR;
        }

        return isDeemphasized()
                ? GuideUIConstants.SECONDARY_BUTTON_TEXT_COLOR
                : GuideUIConstants.BUTTON_TEXT_COLOR;
    }

    /**
     * Colour priority is disabled, then pressed, then hovered, then idle. An idle deemphasized
     * button uses the guide background.
     */
    private Color getActiveBackgroundColor() {
        if (!isEnabled()) {
            return GuideUIConstants.BUTTON_DISABLED_COLOR;
        } else if (pressed) {
            return isDeemphasized() ?
                    GuideUIConstants.SECONDARY_BUTTON_PRESSED_COLOR :
                    GuideUIConstants.BUTTON_PRESSED_COLOR;
        } else if (hovered) {
            return isDeemphasized() ?
                    GuideUIConstants.SECONDARY_BUTTON_HOVERED_COLOR :
                    GuideUIConstants.BUTTON_HOVERED_COLOR;
        } else {
            return isDeemphasized() ?
                    GuideUIConstants.BACKGROUND :
                    GuideUIConstants.BUTTON_COLOR;
        }
    }
}
