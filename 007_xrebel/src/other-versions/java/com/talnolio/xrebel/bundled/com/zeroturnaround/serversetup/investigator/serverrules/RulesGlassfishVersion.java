/*
 * Recognises a GlassFish or Payara install under the server root and builds its ContainerInfo. Its
 * single detector reads Bundle-Version from glassfish/modules/glassfish.jar. It picks the type by
 * looking for a payara-named entry in glassfish/modules and collects domain folders from the
 * domains path set in glassfish/config/asenv.conf. detectServerTypeOnly only checks that
 * glassfish.jar exists and skips the version and domain lookups.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorException;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerRuleSet;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.WildcardFileFilter;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collection;

public class RulesGlassfishVersion extends ServerRuleSet {

  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectVersionFromServerRoot();
      }
    });

  private ContainerInfo detectVersionFromServerRoot() {
    String version = getContext().getManifestAttribute("Bundle-Version", "glassfish", "modules", "glassfish.jar");

    return new ContainerInfo.Builder(getType())
        .version(version)
        .serverRoot(getContext().getServerRoot())
        .domainFolders(findAllDomainFolders())
        .build();
  }

  private ServerType getType() {
    // File.list returns null when glassfish/modules is not a directory, and the null check turns
    // that into GLASSFISH; any entry name matching *payara* gives PAYARA.
    String[] existingFiles = getContext().getFile("glassfish", "modules").list(new WildcardFileFilter("*payara*"));
    return existingFiles != null && existingFiles.length > 0 ? ServerType.PAYARA : ServerType.GLASSFISH;
  }

  private File[] findAllDomainFolders() {
    try {
      String path = getContext().getConfigValue("AS_DEF_DOMAINS_PATH", new String[]{"glassfish", "config", "asenv.conf"});
      // Strips one pair of surrounding double quotes, so a value written as "../domains" becomes
      // ../domains before it is resolved under glassfish/config.
      if (path.startsWith("\"") && path.endsWith("\"")) {
        path = path.substring(1, path.length() - 1);
      }
      File dir = file("glassfish", "config", path);
      if (dir.isDirectory()) {
        return dir.listFiles(new FileFilter() {
          @Override
          public boolean accept(File f) {
            return f.isDirectory();
          }
        });
      }

    } catch (InvestigatorException ex) {
      // ignore
    }
    // Reached when the config value cannot be read or the resolved path is not a directory; an
    // empty array is returned instead of null.
    return new File[0];
  }

  /**
   * Resolves each segment in turn under the server root, e.g. ("glassfish", "config",
   * "../domains") gives root/glassfish/config/../domains.
   */
  private File file(String... path) {
    File ret = getContext().getServerRoot();
    for (String s : path) {
      ret = new File(ret, s);
    }
    return ret;
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    // Existence is checked through the context argument, while the type and server root come from
    // getContext().
    if (!context.fileExists(new String[]{"glassfish", "modules", "glassfish.jar"})) {
      return null;
    }

    return new ContainerInfo.Builder(getType())
        .serverRoot(getContext().getServerRoot())
        .build();
  }

}
