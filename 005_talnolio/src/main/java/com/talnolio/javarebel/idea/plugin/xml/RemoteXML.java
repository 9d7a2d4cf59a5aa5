/*
 * Manages one rebel-remote.xml per module, cached in a static map until moduleDisposed drops the
 * entry. RebelXmlUtils resolves the folder, and the base class fixes the file path and handle.
 * enableRemoting is the generation path. It needs the module's JRebel facet and keeps an existing
 * file unless told to overwrite. Otherwise it restores a backup or writes a fresh file whose id
 * comes from the main module, then refreshes so change listeners are notified.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.util.ConcurrentModuleIdentityHashMap;
import com.talnolio.jrebel.remoting.configuration.builders.source.ConfigurationSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelRemoteXmlSource;
import com.talnolio.jrebel.remoting.util.RebelRemoteEditor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.TestOnly;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class RemoteXML extends XMLEntity<RemoteXML> {
  private static final Log log = Log.getInstance(RemoteXML.class);

  private static final ConcurrentModuleIdentityHashMap<RemoteXML> map = new ConcurrentModuleIdentityHashMap<>();

  private final Module module;

  public static RemoteXML getInstance(final Module module) {
    // The instance is created on the first request only; later calls for the same module return
    // the cached one.
    return map.computeIfAbsent(module, () -> new RemoteXML(module));
  }

  private RemoteXML(@NotNull Module module) {
    super(module, createNewRebelXmlUtils(module).getXmlRoot());
    this.module = module;
  }

  @Override
  protected @NotNull String getFilename() {
    return "rebel-remote.xml";
  }

  public void updateForLocationChange() {
    // The folder is resolved again on each call; the base class keeps its file handle when the
    // resulting path is unchanged.
    super.updateForLocationChange(createNewRebelXmlUtils(module).getXmlRoot());
  }

  @Override
  public Future<?> generate() {
    // Runs synchronously without overwriting, so the returned future is already complete.
    enableRemoting(false);
    return CompletableFuture.completedFuture(null);
  }

  public void enableRemoting(boolean overwriteExistingXml) {
    JRebelFacet facet = JRebelFacet.getInstance(module);
    // Without a facet nothing is written; the user gets a one-time info notification instead.
    if (facet == null) {
      UserNotifications.getInstance()
          .startNotification(Repeat.ONCE, Area.REMOTING, Level.INFO)
          .setMessage(new HtmlMessageProducer("JRebel", "Please configure remote server from the JRebel facet."))
          .addProperty("contextProjectName", module.getProject().getName())
          .send();
      return;
    }

    Path file = getPath();
    // Keeping an existing file also skips the refresh below.
    if (Files.exists(file) && !overwriteExistingXml) {
      log.debug("Will not re-generate rebel-remote.xml, as it already exists");
    }
    else {
      // When overwriting, no backup is tried. Otherwise a fresh file is written only if restoring
      // the backup fails. The refresh runs in both cases so the virtual file and listeners see the
      // new content.
      if (overwriteExistingXml || !restoreFromBackup(null)) {
        // The id comes from the main module found for this module, which need not be this module.
        Module mainModule = RebelXmlUtils.findMainModule(module);
        String id = RemoteModuleName.constructSanitizedRemoteModuleID(mainModule);
        RebelRemoteEditor editor = new RebelRemoteEditor(id);
        write(editor, file);
      }
      refresh();
    }
  }

  private void write(RebelRemoteEditor editor, Path rebelXmlFile) {
    log.trace("writing to file {}", rebelXmlFile.toString());
    try {
      editor.generateXml(Files.newOutputStream(rebelXmlFile), true);
      // A missing or non-regular file after writing is reported through the same error handler as
      // exceptions.
      if (!Files.isRegularFile(rebelXmlFile)) {
        RebelXmlUtils.handleError("rebel-remote.xml generation failed.");
      }
    }
    catch (Exception e) {
      RebelXmlUtils.handleError("rebel-remote.xml generation failed at path " + rebelXmlFile.toString() +
                                ". Maybe this path is already occupied or without write permission?", e);
    }
  }

  /**
   * A later getInstance for this module builds a new instance.
   */
  public static void moduleDisposed(Module module) {
    map.remove(module);
  }

  @Override
  public ConfigurationSource getConfigurationSource() {
    return new RebelRemoteXmlSource(getPath().toFile());
  }

  @TestOnly
  public static RemoteXML getRegisteredInstance(@NotNull Module module) {
    return map.get(module);
  }

  private static RebelXmlUtils createNewRebelXmlUtils(Module module) {
    return new RebelXmlUtils(module, "rebel-remote.xml");
  }
}
