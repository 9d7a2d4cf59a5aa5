/*
 * Identifies Resin from the resin.jar manifest. When its Main-Class is com.caucho.boot.ResinBoot,
 * the Implementation-Version is parsed into a RESIN result; otherwise the single detector returns
 * null. Read failures are logged at debug level and rethrown, and detectServerTypeOnly always
 * returns null.
 */
package com.talnolio.xrebel.container.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorException;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.Collection;

public class ResinIdentifier extends ContainerIdentifier {

  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(new ContainerDetector() {
    @Override
    public ContainerInfo detect() {
      return detectResin4Version();
    }

  });

  private static final Logger log = LoggerFactory.getLogger("ResinIdentifier");

  private ContainerInfo detectResin4Version() {
    try {
      // Both attributes are read before the main class is compared. A resin.jar without an
      // Implementation-Version therefore throws even if it would not have matched, and
      // valueAfterColon keeps only the text after any colon.
      String version = HeaderValueParser.valueAfterColon(getContext().readManifestAttribute("Implementation-Version", "resin.jar"));
      String mainClass = HeaderValueParser.valueAfterColon(getContext().readManifestAttribute("Main-Class", "resin.jar"));

      // This is an exact, case-sensitive match; any other Main-Class yields null rather than an
      // exception.
      if (mainClass.equals("com.caucho.boot.ResinBoot")) {
        return new ContainerInfo(ServerType.RESIN, ServerVersion.parse(version));
      } else {
        return null;
      }
    } catch (InvestigatorException ie) {
      log.debug("Server setup exception:" + ie.getMessage());
      throw ie;
    } catch (RuntimeException e) {
      log.debug("Got exception", e);
      throw e;
    }
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    return null;
  }
}
