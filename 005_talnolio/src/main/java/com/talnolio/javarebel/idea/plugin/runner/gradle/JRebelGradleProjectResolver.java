/*
 * Gradle resolver extension that hands one pending init script to the next Gradle task run.
 * setInitScriptForNextExecution stores the script in a shared static reference, replacing any
 * unconsumed one, and enhanceTaskProcessing takes it out.
 */
package com.talnolio.javarebel.idea.plugin.runner.gradle;

import com.intellij.util.Consumer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.service.project.AbstractProjectResolverExtension;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelGradleProjectResolver extends AbstractProjectResolverExtension {
  private static final Log log = Log.getInstance(JRebelGradleProjectResolver.class);
  private static final AtomicReference<String> INIT_SCRIPT = new AtomicReference<>(null);

  @Override
  public void enhanceTaskProcessing(@NotNull List<String> taskNames, @Nullable String debuggerSetup, @NotNull Consumer<String> initScriptConsumer) {
    // getAndSet(null) reads and clears in one step, so each stored script reaches at most one run
    // even when runs overlap; when nothing is stored, the consumer is not called.
    String script = INIT_SCRIPT.getAndSet(null);
    if (script != null) {
      initScriptConsumer.consume(script);
      log.info("Supplied init script to fill JavaExec task jvmArgs");
    }
  }

  public static void setInitScriptForNextExecution(String script) {
    INIT_SCRIPT.set(script);
  }
}
