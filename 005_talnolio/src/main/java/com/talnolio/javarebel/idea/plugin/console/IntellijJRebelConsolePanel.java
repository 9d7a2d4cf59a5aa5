/*
 * Shows JRebel output for one project in an IntelliJ console inside a tool window, and keeps a
 * per-project registry of these panels. The constructor builds the console view, puts the panel in
 * PROJECT_MAP, and subscribes to tool window events and to project closing; dispose undoes these
 * registrations. Each print method queues a timestamped line through safeSwingOperation and then
 * calls updateIcon. updateIcon tracks the most severe message seen while the window was hidden and
 * swaps the tool window icon to match, and showing the window resets that level and icon.
 */
package com.talnolio.javarebel.idea.plugin.console;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;
import com.intellij.openapi.wm.ex.ToolWindowManagerListener;
import com.intellij.ui.components.JBPanel;
import com.intellij.util.messages.MessageBusConnection;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class IntellijJRebelConsolePanel extends JBPanel<IntellijJRebelConsolePanel> implements Disposable {

  private static final Log log = Log.getInstance(IntellijJRebelConsolePanel.class);

  static final String DISPLAY_NAME = "JRebel Console";

  /**
   * Severity order matters: updateIcon compares these with <, so a higher number means a more
   * severe unread message.
   */
  private static final int LEVEL_NONE = 0, LEVEL_INFO = 1, LEVEL_WARN = 2, LEVEL_ERROR = 3;

  /**
   * Weak keys let a project be garbage-collected even if dispose never ran; dispose also removes
   * the entry explicitly.
   */
  private static final Map<Project, IntellijJRebelConsolePanel> PROJECT_MAP = new WeakHashMap<>();

  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
   */
  private final static ThreadLocal<SimpleDateFormat> TIMESTAMP_FORMAT = ThreadLocal.<SimpleDateFormat>withInitial(() -> {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
  });

  private final ConsoleView consoleView;

  private final Project project;

  private MessageBusConnection messageBusConnection = null;

  private ToolWindow toolWindow;

  /**
   * Highest severity printed since the window was last shown; volatile so a write made on one
   * thread is visible to print calls on another.
   */
  private volatile int highestUnreadLevel = LEVEL_NONE;

  /**
   * Registered per project in the constructor and removed in dispose; when the project closes it
   * unregisters the JRebel Console tool window.
   */
  private ProjectManagerListener projectClosingListener = new ProjectManagerListener() {
    @Override
    public void projectClosing(Project project) {
      unregisterToolWindow();
    }
  };

  IntellijJRebelConsolePanel(@NotNull Project project, ToolWindow toolWindow) {
    super(new BorderLayout());
    this.project = project;
    this.toolWindow = toolWindow;

    setName("rebel.panel.remote.console");

    consoleView = new ConsoleViewImpl(project, true);

    // Ties the console view's lifetime to this panel, so disposing the panel also disposes the
    // view.
    Disposer.register(this, consoleView);

    JComponent viewComponent = consoleView.getComponent();
    viewComponent.setName("rebel.remote.console.view.component");

    add(viewComponent, BorderLayout.CENTER);

    consoleView.setOutputPaused(false);

    log.trace("putting to PROJECT_MAP project={}; projectID={}; thisID={}", project.getName(),
        System.identityHashCode(project), System.identityHashCode(this));
    // The panel is registered before the flush below is queued, so findForProject already returns
    // it when the flush runs.
    PROJECT_MAP.put(project, this);

    // Queued on the Swing thread rather than run here, so it executes only after the constructor
    // has finished.
    SwingUtilities.invokeLater(() -> IntellijJRebelConsoleLogger.getInstance().flush());

    ToolWindowManagerListener toolWindowManagerListener = new ToolWindowManagerListener() {

      @Override
      public void toolWindowShown(@NotNull ToolWindow toolWindow) {
        // The topic fires for every tool window in the project; the stripe title check limits the
        // reset to this console's window.
        if (toolWindow.isVisible() && toolWindow.getStripeTitle().equals(DISPLAY_NAME)) {
          updateIcon(LEVEL_NONE);
        }
      }
    };

    // Kept in a field so dispose can disconnect it.
    messageBusConnection = project.getMessageBus().connect();
    messageBusConnection.subscribe(ToolWindowManagerListener.TOPIC, toolWindowManagerListener);

    // get notified when this project closing to unregister the Rebel console
    ProjectManager.getInstance().addProjectManagerListener(project, projectClosingListener);
  }

  static IntellijJRebelConsolePanel findForProject(Project project) {
    return PROJECT_MAP.get(project);
  }

  static List<IntellijJRebelConsolePanel> getAllInstances() {
    return new ArrayList<>(PROJECT_MAP.values());
  }

  /**
   * LEVEL_NONE always resets the icon. Any other level takes effect only when it is more severe
   * than the current unread level and the window is hidden. Example: with WARN (2) unread, an INFO
   * (1) message leaves the icon alone, while an ERROR (3) replaces it; if the window is visible,
   * neither changes it.
   */
  private void updateIcon(int newLevel) {
    if (newLevel == LEVEL_NONE ||
        (highestUnreadLevel < newLevel && !toolWindow.isVisible())) {
      log.trace("updateIcon - level changed from {} to {}", highestUnreadLevel, newLevel);
      highestUnreadLevel = newLevel;
      // The icon change is posted to the event thread with NON_MODAL state, so it waits until no
      // modal dialog is open.
      ApplicationManager.getApplication().invokeLater(() -> {
        RebelImage notificationIcon;
        switch (newLevel) {
          case LEVEL_INFO: notificationIcon = RebelImage.JRCONSOLE_INFO; break;
          case LEVEL_WARN: notificationIcon = RebelImage.JRCONSOLE_WARN; break;
          case LEVEL_ERROR: notificationIcon = RebelImage.JRCONSOLE_ERROR; break;
          case LEVEL_NONE:
          default: notificationIcon = RebelImage.JRCONSOLE_NORMAL; break;
        }

        log.trace("using icon " + notificationIcon.name());

        toolWindow.setIcon(notificationIcon.getIcon());
      }, ModalityState.NON_MODAL);
    }
  }

  /**
   * Prints the time as a bracketed yyyy-MM-dd HH:mm:ss prefix in the message's own content type,
   * so the whole line shares one style.
   */
  private void printTimeStamp(@NotNull ConsoleViewContentType contentType, long time) {
    consoleView.print("[" + TIMESTAMP_FORMAT.get().format(new Date(time)) + "] ", contentType);
  }

  private void unregisterToolWindow() {
    ToolWindowManagerEx toolWindowManager = (ToolWindowManagerEx) ToolWindowManager.getInstance(project);
    toolWindowManager.unregisterToolWindow(DISPLAY_NAME);
  }

  /**
   * Undoes the constructor's work in turn: the project listener, the map entry, the console editor
   * and the message bus connection, then empties the tool window decorator.
   */
  @Override
  public void dispose() {
    log.trace("dispose() project={}; projectID={}; thisID={}", project.getName(),
        System.identityHashCode(project), System.identityHashCode(this));

    ProjectManager.getInstance().removeProjectManagerListener(project, projectClosingListener);

    PROJECT_MAP.remove(project);

    if (consoleView instanceof ConsoleViewImpl) {
      Editor theEditor = ((ConsoleViewImpl)consoleView).getEditor();
      if (theEditor != null) {
        EditorFactory.getInstance().releaseEditor(theEditor);
      }
    }

    // The null check and reset make a second dispose call skip the disconnect.
    if (messageBusConnection != null) {
      messageBusConnection.disconnect();
      messageBusConnection = null;
    }

    ((ToolWindowEx) toolWindow).getDecorator().removeAll();
  }

  void clear() {
    SwingUtils.safeSwingOperation(consoleView::clear);
  }

  void printInfo(@NotNull String message) {
    printInfo(System.currentTimeMillis(), message);
  }

  /**
   * Formats the given time instead of the current clock; the overload without a time passes
   * System.currentTimeMillis().
   */
  void printInfo(long time, @NotNull String message) {
    printToConsoleView(time, message, ConsoleViewContentType.NORMAL_OUTPUT);
    updateIcon(LEVEL_INFO);
  }

  void printWarn(@NotNull String message) {
    printWarn(System.currentTimeMillis(), message);
  }

  /**
   * Warnings are printed with USER_INPUT styling.
   */
  void printWarn(long time, @NotNull String message) {
    printToConsoleView(time, message, ConsoleViewContentType.USER_INPUT);
    updateIcon(LEVEL_WARN);
  }

  void printDebug(@NotNull String message) {
    printDebug(System.currentTimeMillis(), message);
  }

  /**
   * Debug lines use SYSTEM_OUTPUT styling but raise the icon only to the info level.
   */
  void printDebug(long time, @NotNull String message) {
    printToConsoleView(time, message, ConsoleViewContentType.SYSTEM_OUTPUT);
    updateIcon(LEVEL_INFO);
  }

  void printError(@NotNull String message) {
    printError(System.currentTimeMillis(), message);
  }

  void printError(long time, @NotNull String message) {
    printToConsoleView(time, message, ConsoleViewContentType.ERROR_OUTPUT);
    updateIcon(LEVEL_ERROR);
  }

  void printError(@NotNull Throwable error) {
    printError(System.currentTimeMillis(), error);
  }

  /**
   * Prints the exception class name and message but no stack trace; a null message also drops the
   * ": " separator, leaving only the class name, such as java.lang.IllegalStateException.
   */
  void printError(long time, @NotNull Throwable error) {
    SwingUtils.safeSwingOperation(() -> {
      printTimeStamp(ConsoleViewContentType.ERROR_OUTPUT, time);
      String text = error.getClass().getName() + (error.getMessage() == null ? "" : ": " + error.getMessage()) + "\n";
      consoleView.print(text, ConsoleViewContentType.ERROR_OUTPUT);
    });
    updateIcon(LEVEL_ERROR);
  }

  /**
   * Both prints run inside one safeSwingOperation call, so within that call the timestamp is
   * printed directly before its message.
   */
  private void printToConsoleView(long time, @NotNull String message, @NotNull ConsoleViewContentType contentType) {
    SwingUtils.safeSwingOperation(() -> {
      printTimeStamp(contentType, time);
      consoleView.print(message + "\n", contentType);
    });
  }
}
