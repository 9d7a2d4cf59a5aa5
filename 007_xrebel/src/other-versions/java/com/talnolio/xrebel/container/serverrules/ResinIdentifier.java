/*
 * Recognises Resin 4 from the manifest of resin.jar. Its single detector requires Main-Class to be
 * com.caucho.boot.ResinBoot and then parses Implementation-Version into a RESIN ContainerInfo. The
 * root comes from the context. Any exception from the lookups is logged at debug level and
 * rethrown to the caller.
 */
package com.talnolio.xrebel.container.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorException;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerRuleSet;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.Collection;

public class ResinIdentifier extends ServerRuleSet {

  /**
   * The logger is named by a string literal rather than by class.
   */
  private final static Logger log = LoggerFactory.getLogger("ResinIdentifier");

  private final Collection<ContainerDetector> containerDetectors =
    Arrays.<ContainerDetector>asList(new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectResin4Version();
      }
    }

  );

  private ContainerInfo detectResin4Version() {
  	try {
  		// The version is read before the main class, so a resin.jar without Implementation-Version
  		// throws before the launcher check is reached.
  		String version = ManifestValues.normalize(getContext().getManifestAttribute("Implementation-Version", "resin.jar"));

	    String mainClass = ManifestValues.normalize(getContext().getManifestAttribute("Main-Class", "resin.jar"));
      // An exact match is required, so any other launcher makes this rule return null.
      if (!mainClass.equals("com.caucho.boot.ResinBoot")) {
        return null;
      }
      return new ContainerInfo.Builder(ServerType.RESIN)
          .rootDir(getContext().getRootDir())
          .version(ServerVersion.parse(version))
          .build();
    } catch (InvestigatorException ex) {
      // Rethrown so the caller learns why Resin detection could not run.
      log.debug("Server setup exception:"+ex.getMessage());
      throw ex;
    } catch (RuntimeException e) {
      log.debug("Got exception", e);
      throw e;
    }
  } 

  public ContainerInfo detectServerTypeOnly(InvestigatorContext ctx) {
    return null;
  }

  /**
   * Returns the one-element list that holds the Resin 4 detector.
   */
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }
}
