/*
 * Saves class bytes as .class files under the configured dump directory, creating the directory on
 * first use; with no directory configured, or a null class name, it does nothing.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.io.FileUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.io.File;
import java.io.IOException;

public class ClassDumper {

  private final Logger logger = LoggerFactory.getLogger("ClassDumper");
  private final File dumpDirectory;

  public ClassDumper(RebelConfiguration conf) {
    this.dumpDirectory = conf.dumpClassesDir;
  }

  public void dumpClass(String className, byte[] bytes) {
    if (dumpDirectory != null && className != null && ensureDirectory(dumpDirectory)) {
      // Dots become slashes, so com.foo.Bar and com/foo/Bar both map to dumpDir/com/foo/Bar.class;
      // the commons-io write creates missing parent folders.
      File dest = new File (dumpDirectory, className.replace('.', '/') + ".class");
      try {
        FileUtils.writeByteArrayToFile(dest, bytes);
      } catch (IOException ioe) {
        // A failed write is logged and swallowed, so dumping never stops the caller.
        logger.error("Unable to dump class {}", className, ioe);
      }
    }
  }

  /**
   * Returns true when the path exists or mkdirs succeeds; false makes dumpClass skip the class
   * silently.
   */
  private static boolean ensureDirectory(File dest) {
	if (dest.exists()) {
		return true;
	} else if (dest.isFile()) {
	  throw new IllegalStateException("Directory for dumping classes is a file: " + dest);
	} else {
	  return dest.mkdirs();
	}
  }
}
