/*
 * Copies a bundled resource from the system class loader into a per-version temporary file and
 * loads module classes from such files. An existing destination file is reused as it is, without
 * being rewritten. Every I/O failure during extraction is rethrown as XRebelFatalException.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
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

public class ModuleFileLoader {

  private static final Logger log = LoggerFactory.getLogger("Module Loader");

  private final static Random random = new Random();

  public static URL extractToTempFile(String srcResourcePath, TemporaryStorageProvider tempStorage) {
    File destFile = tempStorage.getTempFilePerXRebelVersion(srcResourcePath);
    FileOutputStream out = null;
    try {
      if (!destFile.exists()) {
        File parentFile = destFile.getParentFile();
        // mkdirs returns false when the directory already exists, so it counts as a failure only
        // if the path is still not a directory afterwards.
        if (!parentFile.mkdirs() && !parentFile.isDirectory()) {
          throw new XRebelFatalException("Failed to create directory " + parentFile);
        }

        // Writing to a sibling file with a random suffix, such as name.jar.12345, and then
        // renaming it keeps a half-written copy off the destination path.
        File temp = new File(destFile.getAbsolutePath() + "." + random.nextInt(Integer.MAX_VALUE));
        out = new FileOutputStream(temp);
        StreamUtils.copy(ClassLoader.getSystemResourceAsStream(srcResourcePath), out);
        out.close();
        log.trace("Created: {}", temp);
        if (!temp.renameTo(destFile)) {
          log.info("Could not rename {} to {}", temp, destFile);
        } else {
          log.trace("Renamed {} to {}", temp, destFile);
        }
      } else {
        log.trace("Reusing file {}", destFile);
      }

      return destFile.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new XRebelFatalException(e);
    } catch (FileNotFoundException e) {
      throw new XRebelFatalException(e);
    } catch (IOException e) {
      throw new XRebelFatalException(e);
    } finally {
      StreamUtils.closeQuietly(out);
    }
  }

  public static <T extends CoreModule> DependentModule<T> loadModule(URL url, String className, DependentModuleClassLoader classLoader) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    // The URL is added before loading so the class loader can find className in the extracted
    // file; newInstance then needs an accessible no-argument constructor.
    classLoader.addURL(url);
    return (DependentModule<T>) (classLoader.loadClass(className).newInstance());
  }
}
