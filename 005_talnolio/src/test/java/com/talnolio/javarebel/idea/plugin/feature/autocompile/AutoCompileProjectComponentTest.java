package com.talnolio.javarebel.idea.plugin.feature.autocompile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.intellij.compiler.CompilerWorkspaceConfiguration;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.ui.DialogWrapper;
import com.talnolio.javarebel.idea.plugin.settings.state.JRebelWorkspaceConfiguration;
import com.talnolio.javarebel.idea.plugin.settings.state.RebelSettingsService;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * With automatic compilation switched off in the plug-in, opening a project turns off the
 * compile-on-save that the plug-in had switched on, and leaves the user's own alone. On a fresh
 * profile the first launch asks whether to switch it on, then goes on.
 */
public class AutoCompileProjectComponentTest {

  @Before
  public void setUp() {
    // Only the construction matters here, since the object is not kept. Building it with the
    // plug-in's application storage and no modules matches how the startup makes it.
    new IdeInstance(new RebelSettingsService.IntellijIdeCommonStorage()) {
      @Override
      public List<IdeModule> getModules() {
        return Collections.emptyList();
      }
    };
  }

  @After
  public void tearDown() {
    // The answerer is static, so a recording answerer set by a test would otherwise stay in place
    // for the tests that follow.
    DialogWrapper.setAnswerer(d -> DialogWrapper.CANCEL_EXIT_CODE);
  }

  @Test
  public void projectOpenTurnsOffOnlyThePluginsCompileOnSave() {
    // This is a precondition: the feature must be off for the project open to turn compile-on-save
    // off.
    assertFalse(AutoCompileFeature.getInstance().isFeatureEnabled());
    // Both projects start with compile-on-save on. Only "a" records that the plug-in switched it
    // on.
    ProjectImpl byPlugin = project("a", true);
    ProjectImpl byUser = project("b", false);

    open(byPlugin);
    open(byUser);

    // The plug-in's own switch is undone, and so is its marker.
    assertFalse(CompilerWorkspaceConfiguration.getInstance(byPlugin).MAKE_PROJECT_ON_SAVE);
    assertFalse(JRebelWorkspaceConfiguration.getInstance(byPlugin).jrebelEnabledAutocompile);
    // The user's own setting survives because the plug-in never set it.
    assertTrue(CompilerWorkspaceConfiguration.getInstance(byUser).MAKE_PROJECT_ON_SAVE);
  }

  @Test
  public void firstLaunchAsksAboutAutomaticCompilationThenGoesOn() throws Exception {
    // The answerer may run on another thread than the test, so the list must take concurrent adds.
    List<String> asked = new CopyOnWriteArrayList<>();
    DialogWrapper.setAnswerer(d -> {
      asked.add(d.getTitle());
      return DialogWrapper.CANCEL_EXIT_CODE;
    });
    CountDownLatch launched = new CountDownLatch(1);

    AutoCompileFeature.getInstance().notifyProjectLaunched(project("c", false), launched::countDown);

    // This waits at most 10 seconds. False means the launch did not go on after the dialog was
    // cancelled.
    assertTrue(launched.await(10, TimeUnit.SECONDS));
    // Exactly one question is asked, with this title. Cancelling it still lets the launch
    // continue.
    assertEquals("[JRebel: enable automatic save and compilation?]", asked.toString());
  }

  private static ProjectImpl project(String name, boolean compileOnSaveByPlugin) {
    ProjectImpl project = new ProjectImpl(name, null);
    CompilerWorkspaceConfiguration.getInstance(project).MAKE_PROJECT_ON_SAVE = true;
    JRebelWorkspaceConfiguration.getInstance(project).jrebelEnabledAutocompile = compileOnSaveByPlugin;
    return project;
  }

  /** The IDE runs the post-startup activity that plugin.xml registers. */
  private static void open(ProjectImpl project) {
    // This calls the suspending execute from Java. With an empty context and a resumeWith that
    // does nothing, any result or exception it resumes with is dropped.
    new AutoCompileProjectComponent().execute(project, new Continuation<Object>() {
      @Override
      public CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
      }

      @Override
      public void resumeWith(Object result) {
      }
    });
  }
}
