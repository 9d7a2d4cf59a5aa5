/*
 * Extracts a module resource from the system class path into a per-version temporary file and
 * loads a module class from it. extractResource reuses the file if it already exists; otherwise it
 * writes a randomly suffixed file and renames it into place. loadModule takes the resulting URL,
 * adds it to the dependent-module class loader and instantiates the named class, so
 * extractResource runs first.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.TemporaryStorageProvider;
import com.talnolio.xrebel.sdk.XRebelFatalException;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.sdk.DependentModule;
import com.talnolio.xrebel.modules.DependentModuleClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class ModuleLoader2 {
  private static final Logger log = LoggerFactory.getLogger("Module Loader");
  private static final Random random = new Random();

  public static URL extractResource(String file, TemporaryStorageProvider temporaryStorageProvider) {
    File moduleFile = temporaryStorageProvider.getTempFilePerXRebelVersion(file);

    FileOutputStream fileStream = null;
    try {
      if (!moduleFile.exists()) {
        File tempDir = moduleFile.getParentFile();
        // mkdirs also returns false when the directory already exists, so the isDirectory check
        // keeps that case from failing.
        if ((!tempDir.mkdirs()) && (!tempDir.isDirectory())) {
          throw new XRebelFatalException("Failed to create directory " + tempDir);
        }

        // Write to a randomly suffixed file first, then rename it into place
        File tempModuleFile = new File(moduleFile.getAbsolutePath() + "." + random.nextInt(2147483647));
        fileStream = new FileOutputStream(tempModuleFile);
        StreamUtils.copy(ClassLoader.getSystemResourceAsStream(file), fileStream);

        fileStream.close();

        log.trace("Created: {}", tempModuleFile);

        // A failed rename is only logged, not thrown; the temporary file stays behind, and the
        // returned URL still names moduleFile.
        if (!tempModuleFile.renameTo(moduleFile))
          log.info("Could not rename {} to {}", tempModuleFile, moduleFile);
        else
          log.trace("Renamed {} to {}", tempModuleFile, moduleFile);
      }
      else {
        log.trace("Reusing file {}", moduleFile);
      }

      return moduleFile.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new XRebelFatalException(e);
    } catch (FileNotFoundException e) {
      throw new XRebelFatalException(e);
    } catch (IOException e) {
      // Every I/O failure becomes a fatal exception. The finally block closes the stream on error
      // paths; on success the stream was already closed above.
      throw new XRebelFatalException(e);
    } finally {
      StreamUtils.closeQuietly(fileStream);
    }
  }

  public static <T extends CoreModule> DependentModule<T> loadModule(URL moduleURL, String className, DependentModuleClassLoader moduleClassLoader) throws InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    moduleClassLoader.addURL(moduleURL);
    Class moduleClass = moduleClassLoader.loadClass(className);
    // Needs an accessible no-argument constructor; the result is cast unchecked to the caller's
    // module type.
    return (DependentModule)moduleClass.newInstance();
  }
}
