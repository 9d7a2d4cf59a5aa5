/*
 * Finds WAS profile directories and server.xml files under an install directory. getProfilePath
 * looks the profile up in profileRegistry.xml, which is found in the properties directory or
 * through the WS_PROFILE_REGISTRY key of wasprofile.properties. If that fails, it falls back to
 * profiles/<name>. The two-argument getServerXmlPath walks config/cells and then nodes, taking the
 * first child directory that holds the expected marker entries. The four-argument overload joins
 * the given cell and node names without touching the disk. Failures are logged and surface as null
 * results rather than exceptions.
 */
package com.talnolio.eclipse.launcher.wtp.containers.websphere;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Document;

public class WebsphereUtil {
  
  private static final Logger log = LoggerFactory.getInstance(WebsphereUtil.class);

  private static final String PROFILE_REGISTRY_KEY = "WS_PROFILE_REGISTRY";
  private static final String WAS_PROFILE_PROPERTIES = "wasprofile.properties";
  private static final String WAS_PROFILE_REGISTRY = "profileRegistry.xml";

  protected static void debug(String msg) {
    log.debug(msg);
  }

  protected static String getProfilePath(String serverInstallPath, String profileName) {

    // infer profile path via profile registry
    String xpath = "/*/profile[@name='" + profileName + "']/@path";
    File profileRegistryFile = getProfileRegistryPath(serverInstallPath);
    String profilePath = getXPathValue(profileRegistryFile, xpath);
    // A registry hit is used only when the directory it names exists; otherwise the default
    // location below is tried.
    if (profilePath != null) {
      File profileFile = new File(profilePath);
      if (profileFile.exists()) {
        return profilePath;
      }
    }
    log.info("profile can not be found from " + (profileRegistryFile == null ? null : profileRegistryFile.getPath())
        + " with XPath " + xpath);

    // fall back to <installdir>/profiles/<profileName>
    String defaultProfileLocation = Path.fromOSString(serverInstallPath).append("profiles")
        .append(profileName).toOSString();
    if (new File(defaultProfileLocation).exists()) {
      log.info("found profile from " + defaultProfileLocation);
      return defaultProfileLocation;
    }

    // Null means neither the registry nor the default location gave an existing directory.
    return null;
  }

  private static File getProfileRegistryPath(String serverInstallPath) {
    // try <installdir>/properties/profileRegistry.xml first
    String profileRegistry = "properties" + File.separator + WAS_PROFILE_REGISTRY;
    File registry = new File(new File(serverInstallPath), profileRegistry);

    if (!registry.exists()) {
      log.info("profileRegistry not at " + registry.getPath());
      // otherwise open up <installdir>/properties/wasprofile.properties
      Properties wasProperties = loadWasProfileProperties(serverInstallPath);
      // A missing or unreadable properties file leaves an empty Properties object, so this lookup
      // yields null and the method returns null instead of throwing.
      String profileRegistryPath = (String)wasProperties.get(PROFILE_REGISTRY_KEY);
      if (profileRegistryPath == null) {
        log.warn("wasprofile does not contain " + PROFILE_REGISTRY_KEY);
        return null;
      }
      log.info("found profileRegistry path: " + profileRegistryPath);
      // "${was.install.root}/properties/profileRegistry.xml" with install "/opt/WAS" becomes
      // "/opt/WAS/properties/profileRegistry.xml". The file is not checked for existence here, so
      // a missing file makes the later parse fail and return null.
      profileRegistryPath = profileRegistryPath.replace("${was.install.root}", serverInstallPath);
      registry = new File(profileRegistryPath);
    }
    return registry;
  }

  private static Properties loadWasProfileProperties(String serverInstallPath) {
    String wasPropertiesPath = "properties" + File.separator + WAS_PROFILE_PROPERTIES;
    File wasPropertiesFile = new File(new File(serverInstallPath), wasPropertiesPath);
    Properties properties = new Properties();
    try {
      properties.load(new FileInputStream(wasPropertiesFile));
    } catch (FileNotFoundException e) {
      log.info(wasPropertiesFile.getPath() + " not found", e);
    } catch (IOException e) {
      log.info("Error looking up " + WAS_PROFILE_PROPERTIES, e);
    }

    return properties;
  }

  private static String getXPathValue(File file, String xPath) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.parse(file);
      // Create XPathFactory object
      XPathFactory xPathfactory = XPathFactory.newInstance();
      // Create XPath object
      XPath xpath = xPathfactory.newXPath();
      XPathExpression expr = xpath.compile(xPath);
      // Evaluated as a string, so a matched attribute yields its text value.
      return (String)expr.evaluate(doc, XPathConstants.STRING);
    } catch (Exception e) {
      log.error("getting value via XPath threw exception", e);
    }
    return null;
  }

  protected static String getServerXmlPath(String profilePath, String serverName) {
    try {
      // The chain runs cells, first valid cell, nodes, first valid node, then
      // servers/<serverName>. Only the cell and node steps check the disk, so neither the server
      // directory nor server.xml is verified to exist.
      IPath serverLevelPath = getServerLevelPath(profilePath, serverName);
      IPath serverXMLPath = serverLevelPath.append("server.xml");

      log.info("Using server.xml: " + serverXMLPath.toOSString());

      return serverXMLPath.toOSString();
    } catch (Exception e) {
      // When no cell or node qualifies, the exception from findAndVerify lands here and becomes a
      // null return.
      log.error(e);
    }

    return null;
  }

  private static IPath getServerLevelPath(String profilePath, String serverName) throws Exception {
    IPath serversPath = getNodeLevelPath(profilePath).append("servers");
    log.info("Using servers directory: " + serversPath.toOSString());
    return serversPath.append(serverName);
  }

  private static IPath getNodeLevelPath(String profilePath) throws Exception {
    IPath nodesPath = getCellLevelPath(profilePath).append("nodes");
    log.info("Using nodes directory: " + nodesPath.toOSString());
    // A node directory qualifies only if it contains both a servers entry and node.xml.
    return findAndVerify(nodesPath, new String[] { "servers", "node.xml" });
  }

  private static IPath getCellLevelPath(String profilePath) throws Exception {
    IPath cellsDir = new Path(profilePath).append("config").append("cells");
    log.info("Using cells directory: " + cellsDir.toOSString());
    // A cell directory qualifies only if it contains both a nodes entry and cell.xml.
    return findAndVerify(cellsDir, new String[] { "nodes", "cell.xml" });
  }

  // returns the first child directory of path that contains every entry of verifyList
  private static IPath findAndVerify(IPath path, String[] verifyList) throws Exception {
    File fp = new File(path.toString());
    if (fp.exists() && fp.isDirectory()) {
      // The order returned by listFiles is unspecified, so with several qualifying cells or nodes
      // the one chosen may differ between systems.
      File[] files = fp.listFiles();
      if (files != null) {
        for (File file : files) {
          IPath childPath = path.append(file.getName());
          if (verifyDirectory(childPath, verifyList)) {
            return childPath;
          }
        }
      }
    }
    String msg = "Couldn't find " + Arrays.toString(verifyList) + " from any of the folders at " + path.toOSString();
    log.error(msg);
    // The thrown message names server.xml even when the cell or node step failed; the detailed
    // message goes only to the log.
    throw new Exception("server.xml not found");
  }

  private static boolean verifyDirectory(IPath path, String[] verifyList) {
    // An existing path with a null verifyList passes; otherwise every listed name must exist
    // beneath it, and one missing entry fails the check.
    if (path != null && path.toFile().exists()) {
      if (verifyList != null) {
        for (String name : verifyList) {
          if (!path.append(name).toFile().exists()) {
            return false;
          }
        }
      }
      return true;
    }
    return false;
  }

  /**
   * No directory checks are made: profile "/p", cell "c1", node "n1" and server "server1" give
   * /p/config/cells/c1/nodes/n1/servers/server1/server.xml.
   */
  protected static String getServerXmlPath(String profilePath, String cellName, String nodeName, String serverName) {
    return Path.fromOSString(profilePath).append("config").append("cells").append(cellName).append("nodes")
               .append(nodeName).append("servers").append(serverName).append("server.xml").toOSString();
  }

}
