package org.zeroturnaround.jrebel.ide.common.setup;

import java.util.List;

/** Configures the projects the setup lists, as their modules appear in the IDE. */
public interface SetupProjectImporter {
  /**
   * Takes every project of the setup in one call, not one at a time.
   */
  void importProjects(List<SetupImportProject> projects);
}
