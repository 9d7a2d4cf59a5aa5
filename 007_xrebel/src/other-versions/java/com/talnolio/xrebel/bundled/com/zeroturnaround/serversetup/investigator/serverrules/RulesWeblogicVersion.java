/*
 * Recognises a ServerType.WEBLOGIC installation and its version, starting from either a server
 * install folder or a domain folder. Two detectors are built in a fixed order. The first treats
 * the context folder as the server root. The second reads DOMAIN_HOME from the domain's start
 * script and analyses that folder instead, then adds the context folder as a domain. Both paths
 * end in processForServerFolder, which reads the version from the manifest of weblogic.jar and the
 * domain folders from domain-registry.xml. The isWindows flag, set from os.name at construction,
 * decides which start script is read.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorException;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerRuleSet;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RulesWeblogicVersion extends ServerRuleSet {

  private final DocumentBuilder documentBuilder = InvestigatorContext.createDocumentBuilder();

  private final Collection<ContainerDetector> containerDetectors;

  /**
   * Not final, so setIsWindows can override it before a detector runs.
   */
  private boolean isWindows;

  public RulesWeblogicVersion() {
    this.isWindows = isWindows();

    // Arrays.asList keeps this order: the server-root detector comes first, then the domain-root
    // detector.
    this.containerDetectors = Arrays.asList(new ContainerDetector[] {
        new ContainerDetector() {
          @Override
          public ContainerInfo detect() {
            return detectVersionFromServerRoot();
          }
        },
        new ContainerDetector() {
          @Override
          public ContainerInfo detect() {
            return detectVersionFromDomainRoot();
          }
        }
    });
  }

  void setIsWindows(boolean isWindows) {
    this.isWindows = isWindows;
  }

  private ContainerInfo detectVersionFromServerRoot() {
    return processForServerFolder(getContext().getFolder());
  }

  protected ContainerInfo processForServerFolder(File serverFolder) {
    InvestigatorContext serverContext = new InvestigatorContext(serverFolder);
    String version = serverContext.findManifestValue("Implementation-Version", "wlserver*", "server", "lib", "weblogic.jar");

    return new ContainerInfo.Builder(ServerType.WEBLOGIC)
        .setVersion(version)
        .setRoot(serverFolder)
        .setDomains(processDomainRegistry(serverContext))
        .build();
  }

  /**
   * Reads the script from the context folder and turns CRLF into LF so Windows scripts split into
   * clean lines. It returns everything after the first '=' of the first matching line, without
   * trimming: set DOMAIN_HOME="C:\dom" gives "C:\dom". If no line matches, it throws
   * InvestigatorException, which ends this detector.
   */
  private String findDomainHome(String startScript, Pattern domainHomePattern) {
    String contents = getContext().readFileContent(startScript).replace("\r\n", "\n");
    String[] lines = contents.split("\n");

    for (String line : lines) {
      if (domainHomePattern.matcher(line).matches()) {
        int index = line.indexOf('=');
        if (index < 0) {
          return line;
        }
        return line.substring(index + 1);
      }
    }

    throw new InvestigatorException();
  }

  private ContainerInfo detectVersionFromDomainRoot() {
    String domainHome;
    // Windows reads startWebLogic.cmd and expects "set DOMAIN_HOME=", while other systems read
    // startWebLogic.sh and expect "DOMAIN_HOME=". Both patterns ignore case and allow leading
    // blanks.
    if (isWindows) {
      domainHome = findDomainHome("startWebLogic.cmd", Pattern.compile("^\\s*set\\s*domain_home\\s*=.*", Pattern.CASE_INSENSITIVE));
    } else {
      domainHome = findDomainHome("startWebLogic.sh", Pattern.compile("^\\s*domain_home\\s*=.*", Pattern.CASE_INSENSITIVE));
    }

    ContainerInfo containerInfo = processForServerFolder(new File(removeQuotes(domainHome)));

    // append domain root if not already included
    if (containerInfo.getDomains() != null) {
      // The context folder is the domain being inspected, so it is added to the domain list unless
      // File.equals finds it already there. A null domain list gets it as well.
      boolean hasDomainRoot = false;
      for (File root : containerInfo.getDomains()) {
        if (getContext().getFolder().equals(root)) {
          hasDomainRoot = true;
          break;
        }
      }

      if (!hasDomainRoot) {
        containerInfo = new ContainerInfo.Builder(containerInfo).addDomainRoot(getContext().getFolder()).build();
      }
    } else {
      containerInfo = new ContainerInfo.Builder(containerInfo).addDomainRoot(getContext().getFolder()).build();
    }

    return containerInfo;
  }

  /**
   * Strips one pair of surrounding double quotes, and only when both ends carry one. "\"/opt/d\""
   * gives /opt/d, while null, a one-character string or a string quoted at one end only are
   * returned unchanged.
   */
  private String removeQuotes(String str) {
    if (str == null || str.length() < 2) {
      return str;
    }

    if (str.startsWith("\"") && str.endsWith("\"")) {
      return str.substring(1, str.length() - 1);
    }

    return str;
  }

  private File[] processDomainRegistry() {
    return processDomainRegistry(this.getContext());
  }

  /**
   * Any failure, such as a missing file or invalid XML, yields an empty array instead of an
   * exception. Otherwise each domain element with a location attribute, at any depth, becomes one
   * File, in document order.
   */
  private File[] processDomainRegistry(InvestigatorContext context) {
    try {
      String domainRegXML = context.readFileContent("domain-registry.xml");
      Document doc = this.documentBuilder.parse(new InputSource(new StringReader(domainRegXML)));
      NodeList nodeList = (NodeList) XPathFactory
                      .newInstance()
                      .newXPath()
                      .evaluate("//domain[@location]",
                          doc.getDocumentElement(), XPathConstants.NODESET);
      File[] folders = new File[nodeList.getLength()];

      for (int i = 0; i < nodeList.getLength(); i++) {
        Element node = (Element) nodeList.item(i);
        String folderPath = node.getAttribute("location");
        folders[i] = new File(folderPath);
      }

      return folders;

    } catch (Exception ex) {
      return new File[0];
    }
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    // Only checks that weblogic.jar exists under a wlserver* folder and reads no version. A null
    // result means the folder is not of this type.
    if (context.hasPath("wlserver*", "server", "lib", "weblogic.jar")) {
      return new ContainerInfo.Builder(ServerType.WEBLOGIC).setRoot(context.getFolder()).build();
    } else {
      return null;
    }
  }

  private static boolean isWindows() {
    // The ENGLISH locale keeps lower-casing independent of the default locale, and any os.name
    // starting with "win" counts as Windows.
    return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("win");
  }

}
