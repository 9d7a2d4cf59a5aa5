package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerRule;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerVersion;
import com.talnolio.xrebel.DefaultServerDSLContext;
import com.talnolio.xrebel.ServerDSLException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RulesWebsphereVersion extends ContainerRule {

  /**
   * Matches a ${...} reference and captures the name between the braces.
   */
  private static final Pattern WEBLOGIC_MACROS = Pattern.compile("\\$\\{(.+)\\}");

  private final Collection<ContainerDetector> containerDetectors = Collections.singletonList(new ContainerDetector() {

    public ContainerInfo detect() {
      return detectVersionFromServerRoot();
    }
  });

  private ContainerInfo detectVersionFromServerRoot() {
    String version = getContext()
        .navigate("properties", "version")
        .file("WAS.product")
        .xpathValue("/product/version");
    Collection<File> devServers = getContext().getConfigContext().findAll("profiles", "*", "config", "cells", "*", "nodes", "*", "servers");
    // Maps java.home to the list from findJavaHome, which is empty when no node has variables.xml.
    Map<String, List<String>> attributes = Collections.singletonMap("java.home", findJavaHome());
    return new ContainerInfo(getContext().getRoot(), ServerType.WAS, new ServerVersion(version), devServers.toArray(new File[devServers.size()]), attributes);
  }

  private List<String> findJavaHome() {
    Collection<File> devNodes = getContext().getConfigContext().findAll("profiles", "*", "config", "cells", "*", "nodes");
    List<String> javaHomeList = new ArrayList<String>();
    for(File devNode : devNodes) {
      // Each node folder gets its own child context, so variables.xml is looked up inside that
      // node.
      ServerDSLContext  context = new DefaultServerDSLContext((DefaultServerDSLContext)getContext(), devNode);
      try {
        // check existence of variables.xml,
        // if does not exist it will throw an exception, and find java home will not be added
        context.file("variables.xml");
        javaHomeList.add(findValue("JAVA_HOME", context));
      } catch (ServerDSLException e) {
        //nothing to do
      }
    }
    return javaHomeList;
  }

  /**
   * Reads the value attribute of the entries element whose symbolicName equals key, then expands
   * references recursively: if JAVA_HOME is "${WAS_HOME}/java" and WAS_HOME is "/opt/was", the
   * result is "/opt/was/java".
   */
  private String findValue(String key, ServerDSLContext context) {
    String value = context.file("variables.xml").xpathValue("/*/entries[@symbolicName='" + key + "']/@value");
    Matcher macrosMatcher = WEBLOGIC_MACROS.matcher(value);
    while(macrosMatcher.find()) {
      String newKey = value.substring(macrosMatcher.start(1), macrosMatcher.end(1));
      String v = findValue(newKey, context);
      value = value.substring(0, macrosMatcher.start()) + v + value.substring(macrosMatcher.end());
      // A new matcher is built on the rewritten string, because the old one still scans the text
      // from before the substitution.
      macrosMatcher = WEBLOGIC_MACROS.matcher(value);
    }
    return value;
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(ServerDSLContext context) {
    if(fileExists(context, "properties", "version", "WAS.product")) {
      return new ContainerInfo(context.getRoot(), ServerType.WAS, new ServerVersion(), new File[0]);
    }
    return null;
  }
}
