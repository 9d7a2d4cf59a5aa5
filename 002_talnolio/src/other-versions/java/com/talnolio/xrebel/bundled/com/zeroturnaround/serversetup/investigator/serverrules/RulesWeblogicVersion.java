package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerRule;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContextOptions;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerVersion;
import com.talnolio.xrebel.DefaultServerDSLContext;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RulesWeblogicVersion extends ContainerRule {

  /**
   * Both detectors end in processForServerFolder, so they give the same kind of result;
   * Arrays.asList keeps the server-root detector ahead of the domain-root one.
   */
  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(
      new ContainerDetector() {
        public ContainerInfo detect() {
          return detectVersionFromServerRoot();
        }
      },
      new ContainerDetector() {
        public ContainerInfo detect() {
          return detectVersionFromDomainRoot();
        }
      });

  private ContainerInfo detectVersionFromServerRoot() {
    final File root = getContext().getRoot();
    return processForServerFolder(root);
  }

  private ContainerInfo processForServerFolder(File root) {
    // Builds a child context from the current one, rooted at the given folder, so navigation
    // starts there and not at the rule's own root.
    final ServerDSLContext navigateCtx = new DefaultServerDSLContext((DefaultServerDSLContext)getContext(), root);
    final String wlVersion = navigateCtx
        .navigate("wlserver*", "server", "lib")
        .manifest("weblogic.jar!META-INF/MANIFEST.MF")
        .manifestAttribute("Implementation-Version")
        .valueAfter(':');
    // The version is the text after ':' in the manifest attribute, and the domain array comes from
    // the registry, which may be null.
    return new ContainerInfo(navigateCtx.getRoot(), ServerType.WEBLOGIC, new ServerVersion(wlVersion), processDomainRegistry());
  }

  private ContainerInfo detectVersionFromDomainRoot() {
    ContextOptions os = getContext().getOperatingSystem();
    final String domainRoot;
    // The script and the line to match depend on the OS: a line such as "domain_home=/x" in
    // startWebLogic.sh on Linux and macOS, or "set domain_home=/x" in startWebLogic.cmd on
    // Windows, matched case-insensitively; any other OS gives no result.
    switch (os) {
      case LINUX:
      case MAC_OS:
        domainRoot = getContext().file("startWebLogic.sh").grep(Pattern.compile("^\\s*domain_home\\s*=.*", Pattern.CASE_INSENSITIVE)).valueAfter('=').trim();
        break;
      case WINDOWS:
        domainRoot = getContext().file("startWebLogic.cmd").grep(Pattern.compile("^\\s*set\\s*domain_home\\s*=.*", Pattern.CASE_INSENSITIVE)).valueAfter('=').trim();
        break;
      default:
        return null;
    }

    // The value is unquoted and passed through checkFolderAndChangeIfNeed before it is searched as
    // an install folder.
    final File find = checkFolderAndChangeIfNeed(new File(removeQuotes(domainRoot)));
    ContainerInfo r = processForServerFolder(find);

    // The context root is itself a domain, so it must appear in the result: with registry domains
    // [A, B] and root C the array becomes [A, B, C]; if C is already listed the result is kept as
    // is; with no registry (null) the array is just [C].
    if(r.getDomains() != null) {
      boolean found = false;
      for(File d : r.getDomains()) {
        if(getContext().getRoot().equals(d)) {
          found = true;
          break;
        }
      }
      if(!found) {
        File[] oldDomains = r.getDomains();
        File[] domains = new File[oldDomains.length + 1];
        System.arraycopy(oldDomains, 0, domains, 0, oldDomains.length);
        domains[oldDomains.length] = getContext().getRoot();
        r = new ContainerInfo(r.getRoot(), r.getType(), r.getVersion(), domains);
      }
      return r;
    } else {
      r = new ContainerInfo(r.getRoot(), r.getType(), r.getVersion(), new File[] {getContext().getRoot()});
      return r;
    }
  }

  /**
   * Turns each domain element that has a location attribute into a folder, in document order; any
   * failure while reading, parsing or evaluating gives null rather than an empty array.
   */
  private File[] processDomainRegistry() {
    try {
      final Document domainRegistry = parseStringAsXMLDocument(getContext().getConfigContext().file("domain-registry.xml").getContent());
      final XPath xpath = XPathFactory.newInstance().newXPath();
      final NodeList domains = (NodeList)xpath.evaluate(
          "//domain[@location]",
          domainRegistry.getDocumentElement(),
          XPathConstants.NODESET);
      File[] res = new File[domains.getLength()];
      for(int i = 0; i < domains.getLength(); i++) {
        final Element dom = (Element)domains.item(i);
        String location = dom.getAttribute("location");
        res[i] = checkFolderAndChangeIfNeed(new File(location));
      }
      return res;
    } catch(Exception e) {
      return null;
    }
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(ServerDSLContext context) {
    if(fileExists(context, "wlserver*", "server", "lib", "weblogic.jar")) {
      return new ContainerInfo(context.getRoot(), ServerType.WEBLOGIC, new ServerVersion(), new File[0]);
    }
    return null;
  }
}
