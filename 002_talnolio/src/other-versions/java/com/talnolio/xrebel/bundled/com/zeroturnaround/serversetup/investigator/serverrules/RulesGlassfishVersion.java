/*
 * Identifies a GlassFish install and its version by reading the Bundle-Version attribute from the
 * manifest of glassfish/modules/glassfish.jar. It then lists the domain folders named by the
 * AS_DEF_DOMAINS_PATH setting in glassfish/config/asenv.conf. Both lookups use the shared context
 * from getContext(), which keeps the position set by earlier calls, so the domain search calls
 * reset() before it navigates again.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerRule;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerVersion;
import com.talnolio.xrebel.XRebelException;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collection;

public class RulesGlassfishVersion extends ContainerRule {

  private final Collection<ContainerDetector> containerDetectors = Arrays.asList((ContainerDetector)new ContainerDetector() {
    public ContainerInfo detect() {
      return RulesGlassfishVersion.this.detectVersionFromServerRoot();
    }
  });
  
  private ContainerInfo detectVersionFromServerRoot(){
    // Keeps the untrimmed text after the colon and hands it to the ServerVersion constructor
    // rather than to parse.
    String version = getContext().path("glassfish", "modules").jarEntry("glassfish.jar!META-INF/MANIFEST.MF").attribute("Bundle-Version").valueAfter(':');
    return new ContainerInfo(getContext().getServerRoot(), ServerType.GLASSFISH, new ServerVersion(version), findAllDomainFolders());
  }
  
  private File[] findAllDomainFolders() {
    try {
      // the value may be wrapped in double quotes
      String domainsPath = getContext().reset().path("glassfish", "config").file("asenv.conf").property("AS_DEF_DOMAINS_PATH").valueAfter('=');
      // For example, AS_DEF_DOMAINS_PATH="../domains" yields ../domains once both quotes are cut
      // off.
      if(domainsPath.startsWith("\"") && domainsPath.endsWith("\"")) {
        domainsPath = domainsPath.substring(1, domainsPath.length() - 1);
      }
      // The domains path is resolved against the context's current directory, not against the
      // server root.
      File domainsDir = new File(getContext().getCurrentDir(), domainsPath);

      if(domainsDir.isDirectory()) {
        File[] domainsFolders = domainsDir.listFiles(new FileFilter() {
          public boolean accept(File file) {
            return file.isDirectory();
          }
        });
        // Each subdirectory is passed through checkFolderAndChangeIfNeed and written back into the
        // same array, so the entries returned may differ from those listFiles gave.
        for(int i = 0; i < domainsFolders.length; i++)
          domainsFolders[i] = checkFolderAndChangeIfNeed(domainsFolders[i]);
        return domainsFolders;
      } else {
        // cannot find domains folder
        return null;
      }
    } catch(XRebelException e) {
      // A failed asenv.conf lookup or property read gives null, the same as a missing domains
      // directory, so version detection still returns a ContainerInfo, with null domains.
      return null;
    }
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(ServerDSLContext context) {
    // Only walks the given context down to glassfish.jar; the result has an empty ServerVersion
    // and an empty domain array.
    context.path("glassfish", "modules").path("glassfish.jar");
    return new ContainerInfo(getContext().getServerRoot(), ServerType.GLASSFISH, new ServerVersion(), new File[0]);
  }
}
