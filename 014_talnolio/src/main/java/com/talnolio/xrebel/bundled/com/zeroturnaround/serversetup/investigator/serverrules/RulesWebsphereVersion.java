/*
 * Identifies WebSphere Application Server by properties/version/WAS.product under the root, and
 * its single detector reads the version from that file's <version> element. The type-only check
 * and the detector use the same path, and any read or parse failure becomes one
 * InvestigatorException.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorException;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RulesWebsphereVersion extends ContainerIdentifier {

  private final Collection<ContainerDetector> containerDetectors = Collections.singletonList(
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectVersionFromServerRoot();
      }
    }
  );

  private ContainerInfo detectVersionFromServerRoot() {
    return new ContainerInfo(ServerType.WAS, readVersion());
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    if (context.exists(new String[]{"properties", "version", "WAS.product"})
    ) {
      return new ContainerInfo(ServerType.WAS);
    }
    return null;
  }

  private ServerVersion readVersion() {
    try {
      String contents = getContext().readText("properties", "version", "WAS.product");
      Matcher matcher =
        Pattern.compile(".*<version>([^<]+)</version>.*").matcher(
          contents.replaceAll("[\r\n\t]", "")
        );
      if (!matcher.matches()) {
        throw new InvestigatorException("WAS.product does not contain version: \n" + contents);
      }
      // Group 1 is everything between the tags, including any spaces, handed to the ServerVersion
      // constructor untrimmed.
      return new ServerVersion(matcher.group(1));
    } catch (Exception e) {
      throw new InvestigatorException("Failed to read properties/version/WAS.product");
    }
  }
  
}
