/*
 * Copies the agent jar packaged in the plugin bundle into the bundle's state location and wraps
 * the copy in an XRebelAgent.
 */
package com.talnolio.xrebel.plugin.agent;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;
import com.talnolio.xrebel.plugin.XRebelPlugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class XRebelAgentFactory {

  private static final Logger log = LoggerFactory.getInstance(XRebelAgentFactory.class);

  public static XRebelAgent createFromBundledJar(String path) {
    Bundle bundle = Platform.getBundle(XRebelPlugin.PLUGIN_ID);
    File jarFile = new File(Platform.getStateLocation(bundle).toFile(), "xrebel.jar");
    // A previous copy is deleted so each start writes a fresh one from the bundle.
    if (jarFile.exists()) {
      jarFile.delete();
    }
    try {
      URL embeddedFile = FileLocator.find(bundle, new Path(path), null);
      FileUtils.copyURLToFile(embeddedFile, jarFile);
    }
    catch (IOException e) {
      // Only logged: the returned agent still points at the target file, which may then not exist.
      log.error("Failed to copy embedded xrebel.jar", e);
    }
    return new XRebelAgent(jarFile);
  }
}
