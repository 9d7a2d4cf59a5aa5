package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorException;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

public class RulesWeblogicVersion extends ContainerIdentifier {

  private final Collection<ContainerDetector> containerDetectors;
  /**
   * Set from os.name when the object is built; setIsWindows can replace it before detection runs.
   */
  private boolean isWindows = isWindows();

  public RulesWeblogicVersion() {
    super();
    containerDetectors = Arrays.asList(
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
      });
  }

  /**
   * Package-private, so same-package code can choose the script flavor regardless of the host OS.
   */
  void setIsWindows(boolean isWindows) {
    this.isWindows = isWindows;
  }

  private ContainerInfo detectVersionFromServerRoot() {
    return processForServerFolder(getContext().getRoot());
  }

  /**
   * Reads through a context rooted at the given folder, not through getContext(). This is what
   * lets the same lookup serve both the server root and a parsed domain home.
   */
  protected ContainerInfo processForServerFolder(File root) {
    final InvestigatorContext context = new InvestigatorContext(root);
    String version = context.readManifestAttribute("Implementation-Version", "wlserver*", "server", "lib", "weblogic.jar");
    return new ContainerInfo(ServerType.WEBLOGIC, new ServerVersion(version));
  }

  /**
   * Returns the text after the first '=' of the first matching line, or the whole line if it has
   * no '='; no matching line throws InvestigatorException. For example, "set
   * DOMAIN_HOME=C:\domains\base" yields "C:\domains\base". CRLF is normalized first so Windows
   * lines do not keep a trailing '\r'.
   */
  private String findDomainHome(String targetFilename, Pattern pattern) {
    final String content = getContext().readText(targetFilename);
    for (String line : content.replace("\r\n", "\n").split("\n")) {
      if (pattern.matcher(line).matches()) {
        int indexOfEq = line.indexOf('=');
        return indexOfEq < 0 ? line : line.substring(indexOfEq + 1);
      }
    }
    // no domain home assignment found in the start script
    throw new InvestigatorException();
  }

  private ContainerInfo detectVersionFromDomainRoot() {
    String path;
    if (isWindows) {
      // Case-insensitive, so "SET DOMAIN_HOME=..." matches. Leading whitespace is allowed, and the
      // spaces between set and the name are optional.
      path = findDomainHome("startWebLogic.cmd", Pattern.compile("^\\s*set\\s*domain_home\\s*=.*", Pattern.CASE_INSENSITIVE));
    }
    else {
      // The line must begin with domain_home after optional whitespace, so a form like "export
      // DOMAIN_HOME=..." does not match.
      path = findDomainHome("startWebLogic.sh", Pattern.compile("^\\s*domain_home\\s*=.*", Pattern.CASE_INSENSITIVE));
    }
    // For example, "\"/u01/domains/base\"" becomes /u01/domains/base. Only one pair of double
    // quotes wrapping the whole value is stripped.
    path = removeQuotes(path);
    return processForServerFolder(new File(path));
  }
  
  private String removeQuotes(String path) {
    // The length check keeps a lone '"' from passing both the start and end tests, which would
    // make substring(1, 0) throw.
    if (path != null && path.length() >= 2 && path.startsWith("\"") && path.endsWith("\"")) {
      return path.substring(1, path.length() - 1);
    }
    return path;
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    // Probes only under the context root; the domain-home layout found through the start script is
    // not checked here.
    if (context.exists(new String[]{"wlserver*", "server", "lib", "weblogic.jar"})) {
      return new ContainerInfo(ServerType.WEBLOGIC);
    }
    return null;
  }

  private static boolean isWindows() {
    // The "" default covers a missing property. Locale.ENGLISH keeps lowercasing from turning
    // "WIN" into a dotless-i form under a Turkish locale.
    return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("win");
  }

}
