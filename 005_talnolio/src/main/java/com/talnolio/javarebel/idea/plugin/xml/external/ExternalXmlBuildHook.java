/*
 * Hooks into IDE compilation to place build-tool-generated rebel.xml files into module output
 * directories. For each module the compile scope reports as affected, it copies the file only
 * under four conditions: the module is enabled, it uses external generation, its output directory
 * exists without a rebel.xml, and the external file exists. Failures are logged per module, and
 * the compile task still reports success.
 */
package com.talnolio.javarebel.idea.plugin.xml.external;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.compiler.CompileTask;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.XMLEntity;

import org.zeroturnaround.jrebel.client.logger.Log;

public class ExternalXmlBuildHook implements CompileTask {

  private final static Log log = Log.getInstance(ExternalXmlBuildHook.class);

  /**
   * Both constructors keep no state. The Project argument is accepted and ignored.
   */
  public ExternalXmlBuildHook() {
  }

  public ExternalXmlBuildHook(Project project) {
  }

  @Override
  public boolean execute(CompileContext ctx) {
    CompileScope compileScope = ctx.getCompileScope();

    // The affected modules are read inside a read action because they come from the IDE's project
    // model.
    com.intellij.openapi.module.Module[] modules = ReadAction.compute(() -> compileScope.getAffectedModules());
    for (com.intellij.openapi.module.Module m : modules) {
      // The exception is caught per module, so a failed copy for one module does not skip the
      // remaining ones.
      try {
        copyRebelXmlForModule(m, ctx);
      } catch (Exception e) {
        log.warn("Unable to copy rebel.xml for {}", m, e);
      }
    }

    // Returning true lets the compilation go on even when copies failed. Returning false from a
    // CompileTask would abort the build.
    return true;
  }

  private void copyRebelXmlForModule(com.intellij.openapi.module.Module m, CompileContext ctx) {
    IntellijIdeModule facet = new IntellijIdeModule(m);
    if (!facet.isJRebelEnabled()) {
      return;
    }
    if (facet.isIdeRebelXmlGenerationType()) {
      // only externally generated rebel.xml is copied
      return;
    }

    VirtualFile targetDir = ctx.getModuleOutputDirectory(m);

    if (targetDir == null) {
      log.debug("{} built, but build dir doesn't exist", m);
      return;
    }

    // An existing rebel.xml in the output directory is never overwritten. Whatever is already
    // there wins over the build-tool file.
    if (targetDir.findChild("rebel.xml") != null) {
      log.debug("{} built and build dir already contains rebel.xml, skip copying external generated rebel.xml", m);
      return;
    }

    RebelXML rebelXml = RebelXML.getInstance(m);
    if (!rebelXml.exists()) {
      log.warn("{} doesn't have build-tool generated rebel.xml nor one in build dir", m);
      return;
    }

    log.info("Copying build-tool rebel.xml for {}, out dir: {}, rebelXml: {}",
     m, targetDir, rebelXml);
    copyRebelXml(rebelXml, targetDir);
  }

  /**
   * The copy task runs through the UI action helper. Any exception from it is logged without its
   * stack trace and not rethrown.
   */
  private void copyRebelXml(RebelXML rebelXml, VirtualFile targetDir) {
    XMLEntity.XMLFileTask<Boolean> xmlCopyTask = rebelXml.copyTo(targetDir);
    try {
      UiUtil.uiAction(xmlCopyTask::run);
    } catch (Exception e) { // Fail? It's better than crash
      log.warn("Unable to copy file: {} -> {}", rebelXml, targetDir);
    }
  }
}
