package org.zeroturnaround.jrebel.ide.common.setup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * The projects a setup left for the IDE to configure, in setup-projects.properties of the client's
 * storage directory (project.&lt;n&gt;.name, .enable, .remote, .location, .overwrite, .overwriteRemote),
 * without those already imported (remembered in the shared preferences).
 */
public class SetupImportProjectsCache {

  private static final Log log = Log.getInstance(SetupImportProjectsCache.class);
  private static final SetupImportProjectsCache INSTANCE = new SetupImportProjectsCache();
  static final String FILE_NAME = "setup-projects.properties";
  /**
   * Prefix plus project name, so two entries with the same name share one imported flag.
   */
  static final String KEY_IMPORTED = "setup.imported.";

  public static SetupImportProjectsCache getInstance() {
    return INSTANCE;
  }

  public List<SetupImportProject> getPendingProjects() {
    List<SetupImportProject> result = new ArrayList<>();
    File file = new File(JRebelConfiguration.getUserHomeDir(), FILE_NAME);
    // A missing or unreadable file gives an empty list; read errors are logged, not thrown.
    if (!file.isFile()) {
      return result;
    }
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      p.load(in);
    } catch (IOException e) {
      log.warn("Cannot read {}", file, e);
      return result;
    }
    // Indexes run from 0 up to the first missing name, so with 0, 1 and 3 present, entry 3 is
    // ignored.
    for (int i = 0; p.getProperty("project." + i + ".name") != null; i++) {
      String prefix = "project." + i + ".";
      // enable defaults to true when absent; the other flags default to false.
      SetupImportProject project = new SetupImportProject(p.getProperty(prefix + "name"),
          Boolean.parseBoolean(p.getProperty(prefix + "enable", "true")),
          Boolean.parseBoolean(p.getProperty(prefix + "remote")),
          p.getProperty(prefix + "location"),
          Boolean.parseBoolean(p.getProperty(prefix + "overwrite")),
          Boolean.parseBoolean(p.getProperty(prefix + "overwriteRemote")));
      // Imported projects are filtered here; this class never changes the file.
      if (!PreferencesWrapper.getInstance().getPrefs().getBoolean(KEY_IMPORTED + project.getName(), false)) {
        result.add(project);
      }
    }
    return result;
  }

  /**
   * Only writes the preference; the entry stays in the file and later calls skip it.
   */
  public void markProjectAsImported(SetupImportProject project) {
    PreferencesWrapper.getInstance().getPrefs().putBoolean(KEY_IMPORTED + project.getName(), true);
  }
}
