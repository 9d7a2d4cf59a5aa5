/*
 * Supplies the jars that dependent modules run from. extractResource copies an agent resource into
 * temporary storage once and returns its file URL. loadModule adds such a URL to a
 * DependentModuleClassLoader and instantiates the module class from it.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.AgentAccess;
import com.talnolio.xrebel.TemporaryStorageProvider;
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

public class ModuleResources {

    private static final Logger log = LoggerFactory.getLogger("Module Loader");

    private static final Random random = new Random();

    /**
     * Extract an agent resource to disk as a file and return an URL to that file.
     */
    public static URL extractResource(String resource, TemporaryStorageProvider storageProvider) {
        // Find a destination
        File dest = storageProvider.getFile(resource);

        FileOutputStream os = null;

        // An existing destination is reused as it is and never rewritten, whatever its content.
        try {
            // Deploy the file if necessary
            if (!dest.exists()) {
                // Create the parent directory for the file
                File parent = dest.getParentFile();

                // mkdirs returns false when the directory already exists, hence the isDirectory
                // fallback; only a missing directory that cannot be created is fatal.
                if (parent.mkdirs() || parent.isDirectory()) {
                    // Create a temp file with a random suffix
                    File tempFile = new File(dest.getAbsolutePath() + "." + random.nextInt(Integer.MAX_VALUE));

                    // Copying into a sibling temp file and renaming it afterwards keeps a partly
                    // written file from appearing under the destination name.
                    os = new FileOutputStream(tempFile);
                    IOUtils.copy(AgentAccess.getResourceLoader().getAgentResourceAsStream(resource), os);

                    os.close();

                    log.trace("Created: {}", tempFile);

                    // rename to the destination
                    if (tempFile.renameTo(dest)) {
                        log.trace("Renamed {} to {}", tempFile, dest);
                    } else {
                        // A failed rename is only logged; the URL of dest is still returned below
                        // and the temp file stays behind.
                        log.info("Could not rename {} to {}", tempFile, dest);
                    }
                } else {
                    throw new XRebelFatalException("Failed to create directory " + parent);
                }
            } else {
                log.trace("Reusing file {}", dest);
            }

            // Create an URL
            return dest.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new XRebelFatalException(e);
        } catch (FileNotFoundException e) {
            throw new XRebelFatalException(e);
        } catch (IOException e) {
            throw new XRebelFatalException(e);
        } finally {
            // Closes the stream when the copy failed before the explicit close; after a successful
            // close this call is harmless.
            IOUtils.closeQuietly(os);
        }
    }
    
    /**
     * Loads a module from the specified resource URL and class name.
     */
    public static <T extends CoreModule> DependentModule<T> loadModule(
                    URL resourceUrl, String moduleClassName, DependentModuleClassLoader dependentModuleClassLoader)
                    throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Appending to the shared loader makes this jar visible to every module later loaded
        // through it. Under URLClassLoader delegation, the parent application loader is asked
        // first for each class.
        dependentModuleClassLoader.addURL(resourceUrl);

        // newInstance needs an accessible no-argument constructor; the cast checks only
        // DependentModule, and the type argument T is not verified.
        @SuppressWarnings("unchecked")
        DependentModule<T> module = (DependentModule<T>) dependentModuleClassLoader.loadClass(moduleClassName).newInstance();

        return module;
    }
}
