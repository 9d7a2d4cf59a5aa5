package com.talnolio.javarebel.idea.plugin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.impl.ModuleImpl;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.roots.CompilerModuleExtension;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.impl.LocalVirtualFile;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.wm.ToolWindowManager;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.javarebel.idea.plugin.TestIde;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.module.RebelModuleManager;
import com.talnolio.javarebel.idea.plugin.settings.IntellijJRebelClientAdapter;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlRestorer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.jetbrains.jps.model.java.JavaResourceRootType;
import org.jetbrains.jps.model.java.JavaSourceRootType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * The facet action's "Enable" on a module adds the facet and generates rebel.xml into the module's
 * resources; when the user deletes that rebel.xml, the restorer generates it again. "Use Relative
 * Paths" writes it again with the module's rebel.projectpath variable. The actions are those
 * plugin.xml registers; the restore is told in its JRebel Console tool window.
 */
public class ToggleRebelFacetActionTest {

  private ProjectImpl project;
  private ModuleImpl module;
  private File resources;
  private File classes;
  private HttpServer backend;

  @Before
  public void setUp() throws Exception {
    // Must run first: it sets rebel.user.home.dir, read on the next line.
    backend = TestIde.prepare();
    File home = new File(System.getProperty("rebel.user.home.dir"));
    IntellijJRebelClientAdapter.init();
    // The IDE's part: an open project with a Maven-style module.
    project = new ProjectImpl("app", home.getPath());
    ProjectManager.getInstance().projectOpened(project);
    // The plug-in's project opening (JRebelIdeaPlugin.projectOpened) starts tracking the project's modules.
    RebelModuleManager.getInstance(project);
    File root = new File(home, "core");
    File sources = new File(root, "src/main/java");
    resources = new File(root, "src/main/resources");
    // The home is new each time, so both mkdirs return true.
    assertTrue(sources.mkdirs() && resources.mkdirs());
    module = new ModuleImpl("core", project, new File(root, "core.iml").getPath());
    module.getRootManager().addContentRoot(new LocalVirtualFile(root));
    module.getRootManager().addSourceRoot(new LocalVirtualFile(sources), JavaSourceRootType.SOURCE);
    module.getRootManager().addSourceRoot(new LocalVirtualFile(resources), JavaResourceRootType.RESOURCE);
    classes = new File(root, "target/classes");
    assertTrue(classes.mkdirs());
    // rebel.xml names this output directory, as both tests check.
    module.getService(CompilerModuleExtension.class).setCompilerOutputPath(new LocalVirtualFile(classes));
    ModuleManager.getInstance(project).addModule(module);
  }

  @After
  public void tearDown() throws Exception {
    // Blocks until an empty task on the shared scheduler has run; get() rethrows if it failed.
    SharedScheduler.getExecutor().submit(() -> { }).get();
    backend.stop(0);
    System.clearProperty("rebel.ide.plugins_url");
    // Runs after both tests, including the one that never calls init.
    RebelXmlRestorer.stop();
    ProjectManager.getInstance().closeProject(project);
    System.clearProperty("rebel.user.home.dir");
    System.clearProperty("rebel.metadata.path");
  }

  @Test
  public void enableGeneratesRebelXmlAndADeletedOneIsRestored() throws Exception {
    AnAction action = ActionManager.getInstance().getAction("ToggleRebelFacet");
    AnActionEvent event = event(action);
    // update sets the text: "Enable" before the facet exists, "Disable" after.
    action.update(event);
    assertTrue(event.getPresentation().getText().startsWith("Enable"));

    action.actionPerformed(event);

    assertNotNull(JRebelFacet.getInstance(module));
    File rebelXml = new File(resources, "rebel.xml");
    String text = read(rebelXml);
    // The classes directory appears with its full path as given.
    assertTrue(text, text.contains("<dir name=\"" + classes.getPath() + "\">"));
    action.update(event);
    assertTrue(event.getPresentation().getText().startsWith("Disable"));

    // The user deletes rebel.xml; the IDE's file system reports it.
    RebelXmlRestorer.init();
    assertTrue(rebelXml.delete());
    LocalVirtualFile deleted = new LocalVirtualFile(rebelXml);
    // Publishes one delete event for the file on the VFS_CHANGES topic, as the IDE would.
    ApplicationManager.getApplication().getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES).after(Collections.singletonList(
        new VFileEvent(null, deleted, new VirtualFileEvent(null, deleted, deleted.getParent()))));
    // An empty task on the event thread returns only after work queued before it has run.
    SwingUtilities.invokeAndWait(() -> { });

    assertTrue(rebelXml.exists());
    // The restored file matches the first one exactly.
    assertEquals(text, read(rebelXml));
    // The restore is told in the JRebel Console that plugin.xml registers: the plug-in opens it on a later event, and
    // the console prints what was logged meanwhile on the one after.
    SwingUtilities.invokeAndWait(() -> { });
    SwingUtilities.invokeAndWait(() -> { });
    // The console's first content holds a scroll pane whose view is the text area.
    JScrollPane console = (JScrollPane) ToolWindowManager.getInstance(project).getToolWindow("JRebel Console")
        .getContentManager().getContents()[0].getComponent().getComponent(0);
    String shown = ((JTextArea) console.getViewport().getView()).getText();
    assertTrue(shown, shown.contains("Regenerating/restoring missing rebel.xml for module core"));
  }

  @Test
  public void useRelativePathsWritesRebelXmlWithTheProjectPathVariable() throws Exception {
    AnAction enable = ActionManager.getInstance().getAction("ToggleRebelFacet");
    // actionPerformed alone enables the facet; update is not needed for it.
    enable.actionPerformed(event(enable));
    File rebelXml = new File(resources, "rebel.xml");
    assertTrue(read(rebelXml).contains("<dir name=\"" + classes.getPath() + "\">"));

    AnAction convert = ActionManager.getInstance().getAction("ConvertToRelativePaths");
    convert.actionPerformed(event(convert));
    // The rewrite is checked only after work queued on the event thread has run.
    SwingUtilities.invokeAndWait(() -> { });

    String text = read(rebelXml);
    // The full classes path becomes ${rebel.projectpath.core} plus target/classes.
    assertTrue(text, text.contains("<dir name=\"${rebel.projectpath.core}/target/classes\">"));
  }

  private AnActionEvent event(AnAction action) {
    // The data context answers only the module and project keys; everything else is null.
    return AnActionEvent.createFromAnAction(action, null, "ProjectViewPopup",
        id -> LangDataKeys.MODULE.getName().equals(id) ? module : CommonDataKeys.PROJECT.getName().equals(id) ? project : null);
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
