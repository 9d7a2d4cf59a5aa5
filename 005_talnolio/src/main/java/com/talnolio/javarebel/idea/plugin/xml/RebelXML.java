/*
 * Manages the rebel.xml file of an IDE module and keeps one shared instance per module in an
 * identity-keyed concurrent map until moduleDisposed. With IDE generation selected, the file sits
 * at the root chosen by RebelXmlUtils. Otherwise it sits in a temporary folder, and XML saved
 * earlier for a JRebel-enabled module is written back if the file is missing. Generation is
 * delegated to RebelXmlUtils and followed by a refresh.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.util.ConcurrentModuleIdentityHashMap;
import com.talnolio.jrebel.remoting.configuration.builders.source.ConfigurationSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelXmlSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.TestOnly;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RebelXML extends XMLEntity<RebelXML> {

    private static final Log log = Log.getInstance(RebelXML.class);
    private static final ConcurrentModuleIdentityHashMap<RebelXML> map = new ConcurrentModuleIdentityHashMap<>();
    private final com.intellij.openapi.module.Module module;

    @NotNull
    public static RebelXML getInstance(@NotNull final com.intellij.openapi.module.Module module) {
        return map.computeIfAbsent(module, () -> new RebelXML(module));
    }

    private RebelXML(@NotNull com.intellij.openapi.module.Module module) {
        super(module, createLocation(module));
        this.module = module;
        restoreExternalXml(module, getPath());
    }

    @NotNull
    @Override
    protected String getFilename() {
        return "rebel.xml";
    }

    @NotNull
    private static Path createLocation(com.intellij.openapi.module.Module module) {
        if (isIdeGeneration(module)) {
            return createNewRebelXmlUtils(module).getXmlRoot();
        }
        return createTempFolder(module);
    }

    private static boolean restoreExternalXml(com.intellij.openapi.module.Module myModule, Path file) {
        // Restoring applies only to the temporary-folder case: an existing file or IDE-managed
        // generation means nothing is written.
        if (Files.exists(file) || isIdeGeneration(myModule)) {
            return false;
        }

        IntellijIdeModule ideModule = new IntellijIdeModule(myModule);
        if (!ideModule.isJRebelEnabled()) {
            return false;
        }

        String cachedXml = ideModule.getSavedRebelXmlContent();

        // Blank saved content counts as none; a JRebel-enabled module with saved XML and no file
        // gets that XML written as UTF-8, and true is returned.
        if (StringUtils.isNotBlank(cachedXml)) {
            if (Files.exists(file)) {
                return false;
            }

            try {
                log.info("Restoring rebel.xml for module " + myModule.getName() + " to " + file);
                Files.write(file, cachedXml.getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (IOException e) {
                // A write failure is rethrown unchecked, so it propagates out of the constructor
                // or updateForLocationChange.
                throw new IllegalStateException("Unable to save cached rebel.xml", e);
            }
        }

        return false;
    }

    public void updateForLocationChange() {
        // The location is recomputed from the current generation type, and refresh follows only an
        // actual restore.
        super.updateForLocationChange(createLocation(module));
        if (restoreExternalXml(module, getPath())) {
            refresh();
        }
    }

    private static boolean isIdeGeneration(com.intellij.openapi.module.Module module) {
        return new IntellijIdeModule(module).isIdeRebelXmlGenerationType();
    }

    @Override
    public Future<?> generate() {
        return generate(false);
    }

    @Override
    public Future<?> generate(boolean forceNew) {
        try {
            return generateWithError(forceNew);
        } catch (Exception e) {
            log.warn("Unable to generate rebelXml", e);
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Unlike generate, this lets exceptions from starting generation reach the caller.
     */
    public Future<?> generateWithError(boolean forceNew) {
        final Future<?> rebelXmlFuture = createNewRebelXmlUtils(module).generate(this, forceNew);
        // refresh runs as soon as the future is returned, not when it completes, so it may see the
        // file before generation finishes.
        refresh();
        return rebelXmlFuture;
    }

    public static void moduleDisposed(com.intellij.openapi.module.Module module) {
        map.remove(module);
    }

    @Override
    public ConfigurationSource getConfigurationSource() {
        // Built fresh on each call from the current path, so it follows later location changes.
        return new RebelXmlSource(getPath().toFile());
    }

    @TestOnly
    public static RebelXML getRegisteredInstance(@NotNull com.intellij.openapi.module.Module module) {
        return map.get(module);
    }

    private static RebelXmlUtils createNewRebelXmlUtils(com.intellij.openapi.module.Module module) {
        return new RebelXmlUtils(module, "rebel.xml");
    }
}
