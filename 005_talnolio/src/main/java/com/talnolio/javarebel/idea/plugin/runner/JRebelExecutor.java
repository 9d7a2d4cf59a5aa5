/*
 * Defines the "Rebel Run" executor, whose id also serves as its tool window id. Loading the class
 * registers that id through JRebelRunUtils, and getInstance fetches the instance the IDE registry
 * holds under that id.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.Executor;
import com.intellij.execution.ExecutorRegistry;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class JRebelExecutor extends Executor {
  public static final String EXECUTOR_ID = "JRebel Executor";
  static {
    // Runs once when the class loads, passing the executor id as both arguments.
    JRebelRunUtils.registerRunnerId(EXECUTOR_ID, EXECUTOR_ID);
  }

  public static Executor getInstance() {
    return ExecutorRegistry.getInstance().getExecutorById(EXECUTOR_ID);
  }

  public String getToolWindowId() {
    return getId();
  }

  public Icon getToolWindowIcon() {
    return RebelImage.PYRAMID_RUN_16X16.getIcon();
  }

  @Override
  @NotNull
  public Icon getIcon() {
    return RebelImage.RUN_16X16.getIcon();
  }

  @Override
  public Icon getDisabledIcon() {
    return null;
  }

  public String getDescription() {
    return "Run application with Rebel agent(s)";
  }

  @Override
  @NotNull
  public String getActionName() {
    return "Rebel Run";
  }

  @Override
  @NotNull
  public String getId() {
    return EXECUTOR_ID;
  }

  @NotNull
  public String getStartActionText() {
    return "Rebel Run";
  }

  public String getContextActionId() {
    // Appends a suffix to the id to form the context action id.
    return getId() + " context-action-does-not-exist";
  }

  public String getHelpId() {
    return null;
  }

}
