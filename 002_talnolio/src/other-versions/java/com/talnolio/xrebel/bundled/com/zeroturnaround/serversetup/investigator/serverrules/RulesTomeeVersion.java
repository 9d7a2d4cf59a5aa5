/*
 * Reads TomEE's version from the Implementation-Version attribute of lib/tomee-catalina-*.jar. One
 * case is adjusted: a reported 4.0.0 next to a catalina.jar of 7.0.27 is recorded as 1.0.0.
 * detectServerTypeOnly only checks that the tomee-catalina jar exists in lib.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerRule;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerVersion;
import com.talnolio.xrebel.XRebelException;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * Collects all the rule logic for detecting TomEE container versions.
 */
public class RulesTomeeVersion extends ContainerRule {

  private final Collection<ContainerDetector> containerDetectors = 
      Arrays.asList((ContainerDetector)new ContainerDetector() {
        public ContainerInfo detect() {
          return RulesTomeeVersion.this.detectVersion();
        }
      });

  
  private ContainerInfo detectVersion() {
    String version =
        getContext().path(new String[] {"lib"}).jarEntry("tomee-catalina-*.jar!META-INF/MANIFEST.MF")
            .attribute("Implementation-Version").valueAfter(':');
    
    if (version.trim().equals("4.0.0")) {
      // The reset lets the catalina.jar lookup start afresh rather than from the position left by
      // the TomEE manifest read.
      getContext().reset();
      // If catalina.jar or its attribute cannot be read, the XRebelException is swallowed and the
      // version stays 4.0.0.
      try {
        String catalinaVersion = getContext().path(new String[] {"lib"}).jarEntry("catalina.jar!META-INF/MANIFEST.MF")
        .attribute("Implementation-Version").valueAfter(':').trim();
        if (catalinaVersion.equals("7.0.27")) {
          version = "1.0.0";
        }
      } catch(XRebelException e) {
        /* Not important */
      }
    }
    
    // Outside the 4.0.0 case, the untrimmed manifest text is parsed as it stands.
    return new ContainerInfo(getContext().getServerRoot(), ServerType.TOMEE, ServerVersion.parse(version), null);
  }
  
  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }
  
  @Override
  public ContainerInfo detectServerTypeOnly(ServerDSLContext context) {
    // Returns an empty version and an empty domain array, or null when lib holds no tomee-catalina
    // jar.
    return fileExists(context, "lib", "tomee-catalina-*.jar") ? new ContainerInfo(context.getServerRoot(), ServerType.TOMEE, new ServerVersion(), new File[0]) : null;
  }

}
