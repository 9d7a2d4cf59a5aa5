/*
 * Declares a chainable context that detectors use to walk and query a server installation; most
 * calls return a context so steps can chain. Detection resets it before each detector and before
 * the fallback.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl;

import java.io.File;
import java.util.Collection;
import java.util.Properties;
import java.util.regex.Pattern;

public interface ServerDSLContext {

  public ServerDSLContext reset();

  public ServerDSLContext onOperatingSystem(OperatingSystem os) ;

  public ServerDSLContext dir(String... segments);

  /**
   * fileExists in the detector treats any throw from dir(...).child(last) as the file being
   * absent.
   */
  public ServerDSLContext child(String segment);

  public ServerDSLContext withName(String namePrefix);

  public ServerDSLContext withExtension(String extension);

  public ServerDSLContext ignoring(String namePrefix);
  
  public ServerDSLContext containing(String contained);

  public ServerDSLContext matching(Pattern pattern);

  /**
   * Reads a value by the given key.
   */
  public String readValue(String key);

  /** @return The OS we are detecting on. */
  public OperatingSystem getOperatingSystem();

  public Collection<File> listFiles(String... segments);
  
  public String getName();
  
  public String getSeparated(char separator);

  public File getHome();

  public File getRoot();

  public String getDescription();

  public Properties loadProperties(String segment);
}
