/*
 * Builds the setup guide tool window content: a guide panel wrapped in a scroll pane that only
 * scrolls vertically. One listener is wired to both the panel's Swing ancestry and the guide
 * model. The window reaches createToolWindowContent in two ways: through this factory, or through
 * registerManually, which registers the window in code and runs the same content setup.
 * isApplicable gates the window on the guide's state. When the project is disposed, the listener
 * is detached from both the panel and the model, so the shared model keeps no reference to the
 * panel.
 */
package com.talnolio.javarebel.idea.plugin.guide.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.RegisterToolWindowTaskBuilder;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.impl.ContentImpl;
import com.talnolio.javarebel.idea.plugin.deprecation.NeededUntil;
import com.talnolio.javarebel.idea.plugin.deprecation.TestedIntelliJVersions;
import com.talnolio.javarebel.idea.plugin.guide.ui.InstallGuideWindow;
import com.talnolio.javarebel.idea.plugin.settings.IntellijJRebelClientAdapter;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class InstallGuideToolWindowFactory implements ToolWindowFactory {

  @Override
  public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
    InstallGuideWindow installGuideWindow = makeGuideWindow(project);
    // With auto-hide off, the guide stays open when focus moves to another component.
    toolWindow.setAutoHide(false);
    JBScrollPane scrollPane = new JBScrollPane(installGuideWindow);
    // No horizontal scrolling, so the panel is laid out to the window's width and grows only
    // downward.
    scrollPane.setHorizontalScrollBarPolicy(JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    ContentManager contentManager = toolWindow.getContentManager();
    // The content gets no display name and is not lockable.
    contentManager.addContent(new ContentImpl(scrollPane, null, false));
  }

  /**
   * The single listener serves two roles. As an ancestor listener it tracks where the panel is
   * shown and reports open and close. As a model listener it refreshes the panels when guide data
   * changes.
   */
  static InstallGuideWindow makeGuideWindow(@NotNull Project project) {
    InstallGuideWindow content = new InstallGuideWindow(project);
    ToolWindowListener listener = new ToolWindowListener(content);
    content.addAncestorListener(listener);
    GuideModel.getInstance().addListener(listener);
    Disposer.register(project, () -> {
      content.removeAncestorListener(listener);
      GuideModel.getInstance().removeListener(listener);
    });
    return content;
  }

  @NeededUntil(version = TestedIntelliJVersions.IJ_2025_1,
    comment = "registerToolWindow(RegisterToolWindowTask) is @ApiStatus.Internal through 2025.1; the Plugin Verifier reports no internal-API usage from 2025.2 on, so this class can move to Kotlin once 2025.1 support is dropped.")
  static ToolWindow registerManually(Project project) {
    ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
    // The builder callback is a Kotlin function type, so it must return Unit.INSTANCE. The window
    // is placed on the right as a side tool, and its content cannot be closed.
    var toolWindow = toolWindowManager.registerToolWindow(OpenInstallGuideToolWindowAction.TOOL_WINDOW_ID, (RegisterToolWindowTaskBuilder taskBuilder) -> {
      taskBuilder.canCloseContent = false;
      taskBuilder.anchor = ToolWindowAnchor.RIGHT;
      taskBuilder.sideTool = true;
      taskBuilder.icon = RebelImage.GUIDE_TOOL_WINDOW.getIcon();
      return Unit.INSTANCE;
    });
    // A new factory instance fills the manually registered window with the same content as the
    // factory path.
    new InstallGuideToolWindowFactory().createToolWindowContent(project, toolWindow);
    return toolWindow;
  }

  @Override
  public boolean isApplicable(@NotNull Project o) {

    // If a client adapter exists but its class name lacks "IntellijJRebelClientAdapter", the
    // IntelliJ adapter is initialised before guide state is read, and the thread and adapter are
    // printed to stdout. A null adapter skips this step.
    JRebelClientAdapter currentAdapter = JRebelClientAdapter.getInstance();
    if (currentAdapter != null && !currentAdapter.getClass().getName().contains("IntellijJRebelClientAdapter")) {
      Thread thread = Thread.currentThread();
      System.out.println("InstallGuideToolWindowFactory.value() from thread name="+thread.getName());
      System.out.println("Current adapter is " + currentAdapter.toString());
      IntellijJRebelClientAdapter.init();
    }

    boolean guideCompleted = GuideModel.getInstance().isGuideCompleted();
    SetupGuideMessenger messenger = GuideModel.getInstance().getMessenger();
    boolean disabledInConfiguration = messenger.isDisabledInConfiguration();
    boolean disabledFromUi = messenger.isDisabledFromUi();

    // True only when the guide is not completed and neither flag disables it. Unlike forProject,
    // this does not check for non-JVM modules.
    return !guideCompleted && !disabledFromUi && !disabledInConfiguration;
  }
}
