/*
 * Recognises Resin from resin.jar's manifest, which must name com.caucho.boot.ResinBoot as its
 * Main-Class. On a match it reports the context home directory with the trimmed
 * Implementation-Version parsed by ServerVersion. The one detector delegates to
 * detectResin4Version, and detectServerTypeOnly always returns null. The class has no
 * detectContainer override, so exceptions rethrown here are not caught in this class.
 */
package com.talnolio.xrebel.container.serverrules;

import com.talnolio.xrebel.XRebelRuntimeException;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerRule;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerVersion;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.util.Arrays;
import java.util.Collection;

public class ResinIdentifier extends ContainerRule {

  private static final Logger log = LoggerFactory.getLogger("ResinIdentifier");

  private final Collection<ContainerRule.ContainerDetector> containerDetectors = Arrays.asList(
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectResin4Version();
      }
    }
  );

  private ContainerInfo detectResin4Version() {
    try {
      getContext().openFile("resin.jar!META-INF/MANIFEST.MF");

      // The version is read before the Main-Class check, so a resin.jar manifest without
      // Implementation-Version ends in an exception rather than null.
      String version = getContext().attribute("Implementation-Version").valueAfter(':');
      version = version.trim();

      String mainClass = getContext().attribute("Main-Class").valueAfter(':');
      mainClass = mainClass.trim();

      // A resin.jar whose launcher class differs yields null, not an exception.
      if (!mainClass.equals("com.caucho.boot.ResinBoot")) {
        return null;
      }

      return new ContainerInfo(getContext().getHomeDir(), ServerType.RESIN, ServerVersion.parse(version), null);
    } catch (XRebelRuntimeException e) {
      log.debug("Server setup exception:" + e.getMessage());
      throw e;
    } catch (RuntimeException e) {
      log.debug("Got exception", e);
      throw e;
    }
  }

  @Override
  public Collection<ContainerRule.ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(ServerDSLContext context) {
    return null;
  }
}
