// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.function.ToIntFunction;
import javax.swing.*;

/**
 * A dialog of the stand-in host. It builds its panel as the IDE does (init, createCenterPanel, actions);
 * show() opens no window: the host's answerer decides the exit code (CANCEL unless a host sets one),
 * and OK runs doOKAction.
 */
public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;
    public static final int CANCEL_EXIT_CODE = 1;
    public static final int CLOSE_EXIT_CODE = CANCEL_EXIT_CODE;
    public static final int NEXT_USER_EXIT_CODE = 2;
    public static final String DEFAULT_ACTION = "DefaultAction";

    public enum IdeModalityType { IDE, PROJECT, MODELESS }

    /** An action of the dialog's button row. */
    protected abstract class DialogWrapperAction extends AbstractAction {
        protected DialogWrapperAction(String name) { super(name); }
        @Override public void actionPerformed(ActionEvent e) { doAction(e); }
        protected abstract void doAction(ActionEvent e);
    }

    private static volatile ToIntFunction<DialogWrapper> answerer = d -> CANCEL_EXIT_CODE;

    private final Project project;
    private final Component parent;
    private final JPanel rootPane = new JPanel(new BorderLayout());
    private final JRootPane dialogRootPane = new JRootPane();
    private String title;
    private String okText = "OK";
    private String cancelText = "Cancel";
    private boolean modal = true;
    private boolean resizable = true;
    private boolean undecorated;
    private int exitCode = CANCEL_EXIT_CODE;
    private boolean disposed;
    private Window window;
    protected final Disposable myDisposable = () -> {};

    private final Action okAction = new AbstractAction("OK") {
        @Override public void actionPerformed(ActionEvent e) { doOKAction(); }
    };
    private final Action cancelAction = new AbstractAction("Cancel") {
        @Override public void actionPerformed(ActionEvent e) { doCancelAction(); }
    };

    protected DialogWrapper(Project project) { this(project, true); }
    protected DialogWrapper(Project project, boolean canBeParent) { this(project, null, canBeParent, IdeModalityType.IDE); }
    protected DialogWrapper(boolean canBeParent) { this((Project) null, canBeParent); }
    protected DialogWrapper(Component parent, boolean canBeParent) { this(null, parent, canBeParent, IdeModalityType.IDE); }
    /**
     * canBeParent and the modality type are ignored here, while the platform uses them to pick the
     * parent and modality.
     */
    protected DialogWrapper(Project project, Component parentComponent, boolean canBeParent, IdeModalityType ideModalityType) {
        this.project = project;
        this.parent = parentComponent;
    }

    /** Host side: how the stand-in's dialogs answer (returns an exit code). */
    public static void setAnswerer(ToIntFunction<DialogWrapper> dialogAnswerer) { answerer = dialogAnswerer; }

    /**
     * Never calls createSouthPanel, so overriding it changes nothing here, unlike the platform,
     * whose init builds the button row from it.
     */
    protected void init() {
        JComponent center = createCenterPanel();
        if (center != null) rootPane.add(center, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        JComponent additional = createSouthAdditionalPanel();
        if (additional != null) south.add(additional, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        for (Action a : createLeftSideActions()) buttons.add(createJButtonForAction(a));
        for (Action a : createActions()) buttons.add(createJButtonForAction(a));
        south.add(buttons, BorderLayout.EAST);
        rootPane.add(south, BorderLayout.SOUTH);
    }

    protected abstract JComponent createCenterPanel();
    protected JComponent createSouthPanel() { return null; }
    protected JComponent createSouthAdditionalPanel() { return null; }
    protected Action[] createActions() { return new Action[]{getOKAction(), getCancelAction()}; }
    protected Action[] createLeftSideActions() { return new Action[0]; }
    protected JButton createJButtonForAction(Action action) { return new JButton(action); }

    protected Action getOKAction() { return okAction; }
    protected Action getCancelAction() { return cancelAction; }

    protected void doOKAction() {
        if (okAction.isEnabled()) close(OK_EXIT_CODE);
    }
    public void doCancelAction() { close(CANCEL_EXIT_CODE); }

    public void close(int exitCode) {
        this.exitCode = exitCode;
        dispose();
    }

    protected void dispose() {
        disposed = true;
        if (window != null) window.dispose();
    }
    public boolean isDisposed() { return disposed; }

    public void show() {
        int answer = answerer.applyAsInt(this);
        if (answer == OK_EXIT_CODE) doOKAction();
        else if (!disposed) close(answer);
    }

    public boolean showAndGet() {
        show();
        return isOK();
    }

    public boolean isOK() { return exitCode == OK_EXIT_CODE; }
    public int getExitCode() { return exitCode; }
    public Project getProject() { return project; }
    public JComponent getContentPane() { return rootPane; }
    public JRootPane getRootPane() { return dialogRootPane; }
    /** The dialog's own window (never shown); none without a display, as the platform's headless dialogs. */
    public Window getWindow() {
        if (window == null && !GraphicsEnvironment.isHeadless()) window = new JDialog(parent == null ? null : SwingUtilities.getWindowAncestor(parent));
        return window;
    }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public void setOKButtonText(String text) { okText = text; okAction.putValue(Action.NAME, text); }
    public void setCancelButtonText(String text) { cancelText = text; cancelAction.putValue(Action.NAME, text); }
    public void setModal(boolean modal) { this.modal = modal; }
    public boolean isModal() { return modal; }
    public void setResizable(boolean resizable) { this.resizable = resizable; }
    public void setUndecorated(boolean undecorated) { this.undecorated = undecorated; }
    /**
     * Ignores the delay and runs no validation, unlike the platform.
     */
    protected final void setValidationDelay(int delay) {}
    public void setOKActionEnabled(boolean enabled) { okAction.setEnabled(enabled); }
    /**
     * Does nothing; the platform sizes the window to fit its content.
     */
    public void pack() {}
}
