/*
 * Static helpers for the IDE's Swing UI cover theme checks, colour formatting, null-tolerant bulk
 * enabling and listener wiring, and module ordering. They also run code as a blocking write action
 * on the UI thread, find a frame to parent windows on, and produce scale-aware sizes.
 */
package com.talnolio.javarebel.idea.plugin.util;

import com.intellij.ide.IdeTooltipManager;
import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.JBDimension;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Contains various UI util methods.
 */
public abstract class UiUtil {
    private static final Log log = Log.getInstance(UiUtil.class);

    private UiUtil() {
    }

    public static boolean isUnderDarcula() {
        // A theme that is not bright is treated as dark.
        return !JBColor.isBright();
    }

    public static Color getHyperlinkColour() {
        return IdeTooltipManager.getInstance().getLinkForeground(true);
    }

    public static String colorToHex(Color color) {
        // Formats only red, green and blue as lowercase hex and drops alpha, e.g. Color(255, 128,
        // 0) gives "#ff8000".
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    public static void setJComponentEnabled(boolean enabled, JComponent... components) {
        for (JComponent component : components) {
            // Null entries in the varargs are skipped, so callers can pass components that may not
            // exist.
            if (component != null) {
                component.setEnabled(enabled);
            }
        }
    }


    public static void addActionListener(ActionListener listener, AbstractButton... buttons) {
        for (AbstractButton button : buttons) {
            if (button != null) {
                button.addActionListener(listener);
            }
        }
    }

    /**
     * Runs the callable as a write action on the UI thread and waits for its result.
     */
    public static <V> V uiAction(final Callable<V> c) {

        // The lambda runs on another thread, so its result and any exception are handed back
        // through these references.
        AtomicReference<Exception> error = new AtomicReference<>();
        AtomicReference<V> value = new AtomicReference<>();

        // Blocks the caller until the write action has run. NON_MODAL means it runs only when no
        // modal dialog is showing.
        ApplicationManager.getApplication().invokeAndWait(
                () -> ApplicationManager.getApplication().runWriteAction((Runnable) () -> {
                    try {
                        value.set(c.call());
                    } catch (Exception ex1) {
                        error.set(ex1);
                    }
                }), ModalityState.NON_MODAL);

        // The callable's exception, checked or not, is rethrown on the calling thread wrapped in
        // an unchecked exception that keeps the original as its cause.
        if (error.get() != null) {
            Exception ex = error.get();
            throw new UiActionWrappedException(ex.getMessage(), ex);
        }

        // Null if the callable returned null.
        return value.get();
    }

    private static final class UiActionWrappedException extends RuntimeException {
        UiActionWrappedException(String message, Exception ex) {
            super(message, ex);
        }
    }

    public static void uiAction(final Runnable r) {
        Callable<Void> c = () -> {
            r.run();
            return null;
        };

        uiAction(c);
    }

    /**
     * Natural order by name, so "module2" sorts before "module10".
     */
    public static final Comparator<Module> MODULE_COMPARATOR = (o1, o2) -> StringUtil.naturalCompare(o1.getName(), o2.getName());

    @Nullable
    public static JFrame findVisibleFrame() {
        final Project activeProject = ProjectUtil.getActiveProject();
        // When there is an active project, its frame is returned as is, even if null, without
        // trying the other fallbacks.
        if (activeProject != null) {
            return WindowManager.getInstance().getFrame(activeProject);
        }

        final Window focused = WindowManager.getInstance().getMostRecentFocusedWindow();
        // Otherwise the most recently focused window is used only if it is a JFrame. Failing that,
        // any visible frame is used.
        if (focused instanceof JFrame) {
            return (JFrame) focused;
        }
        return WindowManager.getInstance().findVisibleFrame();
    }

    @Nullable
    public synchronized static JFrame findVisibleFrame(@Nullable Project project) {
        if (project != null) {
            return WindowManager.getInstance().getFrame(project);
        }
        return findVisibleFrame();
    }

    public static Dimension getDimensions(int width, int height) {
        Dimension dimension = new Dimension(width, height);
        // JBDimension scales the raw size by the IDE's UI scale.
        return JBDimension.create(dimension);
    }

    public static int getScaledSize(int px) {
        // Scales a single length through the width of a dimension and ignores the zero height. For
        // example, at a 2x scale 10 becomes 20.
        return getDimensions(px, 0).width;
    }
}
