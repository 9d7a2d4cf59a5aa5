package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.WildcardFileFilter;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorException;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerRuleSet;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class RulesWebsphereVersion extends ServerRuleSet {

  /**
   * Matches a ${NAME} reference, with NAME captured in group 1.
   */
  private static final Pattern WEBLOGIC_MACROS = Pattern.compile("\\$\\{(.+)\\}");

  private final DocumentBuilder docBuilder = InvestigatorContext.createDocumentBuilder();

  private final XPath path = XPathFactory.newInstance().newXPath();

  private final Collection<ContainerDetector> containerDetectors = Collections.singletonList(
          new ContainerDetector() {
            @Override
            public ContainerInfo detect() {
              return detectVersionFromServerRoot();
            }
          });

  private ContainerInfo detectVersionFromServerRoot() {
    // Throws InvestigatorException when WAS.product cannot be read or parsed, so the detector
    // fails rather than returning a result without a version.
    String version = getTextForXPath("/product/version", "properties", "version", "WAS.product");

    // The walk returns the children of the last matched folder, so this yields individual server
    // folders such as profiles/AppSrv01/config/cells/c1/nodes/n1/servers/server1.
    Collection<File> serverFolders = findWildcardedFoldersForPath("profiles", "*", "config", "cells", "*", "nodes", "*", "servers");

    List<String> javaHomes = findJavaHome();

    ContainerInfo.Builder builder = new ContainerInfo.Builder(ServerType.WAS).setVersion(version).setRoot(getContext().getFolder()).setDomains(
        serverFolders.toArray(new File[0]));

    // java.home is added once for each node that yields a value, so it may appear several times or
    // not at all.
    for (String javaHome : javaHomes) {
      builder.addProperty("java.home", javaHome);
    }

    return builder.build();
  }

  private List<String> findJavaHome() {
    // This path stops at "nodes", so the results are the node folders themselves, and each one
    // scopes a variables.xml.
    Collection<File> javaHomeDirs = findWildcardedFoldersForPath("profiles", "*", "config", "cells", "*", "nodes");

    List<String> javaHomes = new ArrayList<String>();
    for (File f : javaHomeDirs) {
      try {
        // Only an unreadable or unparsable variables.xml throws here. A missing entry evaluates to
        // an empty string, which is added.
        javaHomes.add(findValue("JAVA_HOME", f));
      } catch (InvestigatorException ex) {
        // seems this java home is not set, ignore
      }
    }

    return javaHomes;
  }

  public Collection<File> findWildcardedFoldersForPath(String... folders) {
    return getAllSubfoldersFromPath(getContext().getFolder(), folders);
  }

  /**
   * Each step lists the children of folder that match the first wildcard, keeps the directories,
   * and recurses with the remaining segments. When no segments remain, it returns every
   * subdirectory of folder. A step that matches nothing ends that branch, so the result can be
   * empty.
   */
  private static Collection<File> getAllSubfoldersFromPath(File folder, String... folders) {
    if (folders == null || folders.length == 0) {
      return onlyDirs(listWildcard(folder, "*"));
    } else {
      List<File> actual = onlyDirs(listWildcard(folder, folders[0]));
      if (actual.isEmpty()) {
        return Collections.emptyList();
      } else {
        String[] subpaths = new String[folders.length - 1];
        System.arraycopy(folders, 1, subpaths, 0, subpaths.length);

        List<File> result = new ArrayList<File>();
        for (File f : actual) {
          result.addAll(getAllSubfoldersFromPath(f, subpaths));
        }

        return result;
      }
    }
  }

  private static List<File> listWildcard(File from, String wildcard) {
    // listFiles returns null when from is not a readable directory, and that becomes an empty
    // list.
    File[] matched = from.listFiles((FileFilter) new WildcardFileFilter(wildcard));
    return matched != null ? Arrays.asList(matched) : Collections.<File>emptyList();
  }

  private static List<File> onlyDirs(List<File> files) {
    List<File> result = new ArrayList<File>(files.size());
    for (File f : files) {
      if (f.isDirectory()) {
        result.add(f);
      }
    }
    return result;
  }

  /**
   * Reads the value attribute of the entries element whose symbolicName equals key. Each ${NAME}
   * in it is then replaced by a recursive lookup in the same scope, rescanning from the start
   * after every substitution. For example, JAVA_HOME="${WAS_HOME}/java" with WAS_HOME="/opt/was"
   * gives /opt/was/java.
   */
  private String findValue(String key, File scope) {
    String xpath = "/*/entries[@symbolicName='" + key + "']/@value";
    String origValue = getTextForXPath(xpath, scope.getPath(), "variables.xml");
    String value = origValue;
    Matcher matcher = WEBLOGIC_MACROS.matcher(value);
    while (matcher.find()) {
    String replaceWith = findValue(value.substring(matcher.start(1), matcher.end(1)),scope);
    value = value.substring(0,matcher.start()) + replaceWith + value.substring(matcher.end());
    matcher = WEBLOGIC_MACROS.matcher(value);
  }

    return value;
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    // Only checks that the WAS.product file exists and parses no XML.
    if (context.hasPath("properties", "version", "WAS.product")) {
      return new ContainerInfo.Builder(ServerType.WAS).setRoot(context.getFolder()).build();
    } else {
      return null;
    }
  }

  /**
   * Any exception from reading, parsing or evaluating is rethrown as InvestigatorException naming
   * the expression, without the original cause.
   */
  private String getTextForXPath(String xpath, String... path) {
    try {
      Document doc = docBuilder.parse(getContext().getInputSource(path));
      return this.path.compile(xpath).evaluate(doc);
    } catch (Exception e) {
      throw new InvestigatorException("Can't parse xml document [" + xpath + ']');
    }
  }

}
