/*
 * Defines the Rebel Debug executor, which reuses the Debug tool window and registers its own id as
 * a runner id when the class is loaded. getId normally returns JRebel Debug. It returns the plain
 * Debug id when the current call stack shows certain external system, npm before-run or run
 * profile startup frames, so those callers treat the run as an ordinary debug.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.Executor;
import com.intellij.execution.ExecutorRegistry;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelDebugExecutor extends Executor {
  public static final Log logger = Log.getInstance(JRebelDebugExecutor.class);
  public static final String EXECUTOR_ID = "JRebel Debug";
  public static final String ORIGINAL_ID = "Debug";

  static {
    // Runs once on class initialization, passing JRebel Debug for both arguments.
    JRebelRunUtils.registerRunnerId(EXECUTOR_ID, EXECUTOR_ID);
  }

  public static Executor getInstance() {
    return ExecutorRegistry.getInstance().getExecutorById(EXECUTOR_ID);
  }

  @Override
  public String getToolWindowId() {
    return ORIGINAL_ID;
  }

  @Override
  public Icon getToolWindowIcon() {
    return RebelImage.PYRAMID_DEBUG_16x16.getIcon();
  }

  @NotNull
  @Override
  public Icon getIcon() {
    return RebelImage.DEBUG_16X16.getIcon();
  }

  @Override
  public Icon getDisabledIcon() {
    return null;
  }

  @Override
  public String getDescription() {
    return "Debug application with Rebel agent(s)";
  }

  @NotNull
  @Override
  public String getActionName() {
    return "Rebel Debug";
  }

  @NotNull
  @Override
  public String getId() {
    // Some callers (external system, npm before-run tasks, run profile startup) get the plain Debug id
    if( fakeRunnerId()){
      return ORIGINAL_ID;
    } else {
      return EXECUTOR_ID;
    }
  }

  /**
   * Checks the current call stack for callers that should see the plain Debug executor id.
   */
  private static boolean fakeRunnerId() {
    // The whole stack is captured on each getId call, and the first matching frame returns true;
    // with no match the real id is used.
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    for (StackTraceElement stackTraceElement : stack) {
      if (stackFrameContainsClass(stackTraceElement, "getState", "ExternalSystemRunConfiguration")){
        return true;
      }
      if (stackFrameContainsClass(stackTraceElement, "executeTask", "NpmBeforeRunTaskProvider")) {
        return true;
      }
      // Run profile being started by ExecutionManagerImpl
      if (stackTraceElement.getMethodName().startsWith("doStartRunProfile")
          && stackTraceElement.getClassName().endsWith("ExecutionManagerImpl")){
        return true;
      }
    }
    return false;
  }

  private static boolean stackFrameContainsClass(StackTraceElement stackTraceElement, String expectedMethodName, String expectedClassName) {
    // Method names must match exactly while class names only need to end with the expected name,
    // so a fully qualified class name matches its simple name.
    return expectedMethodName.equals(stackTraceElement.getMethodName())
        && stackTraceElement.getClassName().endsWith(expectedClassName);
  }

  @NotNull
  @Override
  public String getStartActionText() {
    return "Rebel Debug";
  }

  @Override
  public String getContextActionId() {
    // This id will never match any AnAction so no duplicate action will be added to context menu
    return getId() + " context-action-does-not-exist";
  }

  @Override
  public String getHelpId() {
    return null;
  }
}
