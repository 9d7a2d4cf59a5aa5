/*
 * Two static helpers for dependent modules: one copies an agent resource into a file under
 * temporary storage and returns the file's URL, the other adds a jar URL to a
 * DependentModuleClassLoader and instantiates a named class from it. Every I/O or URL failure in
 * extraction is rethrown as XRebelFatalException.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.TemporaryStorageProvider;
import com.talnolio.xrebel.AgentAccess;
import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.sdk.DependentModule;
import com.talnolio.xrebel.sdk.XRebelFatalException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class ModuleResourceLoader {

  private static final Logger logger = LoggerFactory.getLogger("Module Loader");

  /**
   * Source of the suffix for temporary file names; nextInt(Integer.MAX_VALUE) yields 0 to
   * 2147483646.
   */
  private static final Random random = new Random();

  public static URL extractResourceToFile(String resource, TemporaryStorageProvider storageProvider) {
    File destination = storageProvider.getFile(resource);
    FileOutputStream fos = null;
    try {
      // An existing destination is reused as is, without comparing its content to the agent
      // resource.
      if (!destination.exists()) {
        File parent = destination.getParentFile();
        // mkdirs returns false when the directory already exists, so isDirectory separates that
        // case from a real failure.
        if (!parent.mkdirs() && !parent.isDirectory()) {
          throw new XRebelFatalException("Failed to create directory " + parent);
        }
        // The copy goes to a sibling such as "mod.jar.48213" and is renamed afterwards, so the
        // destination name appears only after the copy has finished.
        File tmpFile = new File(destination.getAbsolutePath() + "." + random.nextInt(Integer.MAX_VALUE));
        fos = new FileOutputStream(tmpFile);
        IOUtils.copy(AgentAccess.getResourceLoader().getAgentResourceAsStream(resource), fos);
        fos.close();
        logger.trace("Created: {}", tmpFile);
        // A failed rename is only logged and the destination URL is still returned.
        if (!tmpFile.renameTo(destination)) {
          logger.info("Could not rename {} to {}", tmpFile, destination);
        } else {
          logger.trace("Renamed {} to {}", tmpFile, destination);
        }
      } else {
        logger.trace("Reusing file {}", destination);
      }
      return destination.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new XRebelFatalException(e);
    } catch (FileNotFoundException e) {
      throw new XRebelFatalException(e);
    } catch (IOException e) {
      throw new XRebelFatalException(e);
    } finally {
      // Closes the stream when copying throws; after a normal close this second close has no
      // further effect.
      IOUtils.closeQuietly(fos);
    }

  }

  @SuppressWarnings("unchecked")
  public static <T extends CoreModule> DependentModule<T> loadModule(
      URL moduleJarURL,
      String moduleClassName,
      DependentModuleClassLoader loader) throws InstantiationException,
      IllegalAccessException, ClassNotFoundException {

    // The jar must be added to the classloader before any class inside it can be loaded
    loader.addURL(moduleJarURL);

    // newInstance needs an accessible no-argument constructor; the cast erases to DependentModule,
    // so a class that does not implement it fails here with ClassCastException.
    return (DependentModule<T>)loader.loadClass(moduleClassName).newInstance();
  }
}
