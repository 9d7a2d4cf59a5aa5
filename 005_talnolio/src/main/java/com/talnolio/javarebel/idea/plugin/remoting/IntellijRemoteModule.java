/*
 * Builds the remoting view of an IntelliJ module. make() resolves the module root, wraps the
 * module as an IdeModule and builds a Configuration from rebel.xml and rebel-remote.xml. Per-URL
 * hash caches and deployment ids are delegated to the IntellijRemoteStateManager singleton, keyed
 * by module, and the delete-on-sync flag is stored through RemoteIdeStorageHelper. Remoting
 * requests also carry licensing headers taken from the last known license info.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.CompilerModuleExtension;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.module.ModuleUtil;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.RemoteIdeStorageHelper;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.configuration.builders.source.ConfigurationSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelXmlSource;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class IntellijRemoteModule extends BaseRemoteModule {

    private static final Log log = Log.getInstance( IntellijRemoteModule.class );
    private final Module module;
    /**
     * Built once in make(); getConf returns this same instance for the object's whole life.
     */
    private final Configuration configuration;

    private IntellijRemoteModule( Configuration conf, IdeModule ideModule, Module module ) {
        super( IdeRemoting.getInstance(), ideModule );
        this.module = module;
        this.configuration = conf;
    }

    @Nullable
    public static IntellijRemoteModule make( Module module ) {
        // A disposed module yields null without logging anything.
        if( module.isDisposed() ) {
            return null;
        }

        // Any failure, whether from a missing root, a missing rebel-remote.xml or absent rebel.xml
        // content, is logged here and becomes a null result, so callers must handle null.
        try {
            Path projectRoot = getModuleRoot( module );
            IdeModule ideModule = new IntellijIdeModule( module );
            Configuration conf = makeConfiguration( module, projectRoot );
            return new IntellijRemoteModule( conf, ideModule, module );
        } catch( Exception e ) {
            log.error( "Failed to generate remote configuration for project " + module, e );
        }
        return null;
    }

    @Override
    public Configuration getConf() {
        return configuration;
    }

    public FileNavigator getFileProvider( Dir dir ) {
        return new FileSystemBasedNavigator( dir );
    }

    private static Configuration makeConfiguration( Module module, Path moduleFolder ) {
        RemoteXML rebelRemoteXml = RemoteXML.getInstance( module );
        log.info( "Creating configuration for project dir: {}, rebel-remote.xml: {}", moduleFolder, rebelRemoteXml );
        // The null check comes after the log call, so the log line still shows which module folder
        // was missing.
        if( moduleFolder == null ) {
            throw new java.lang.IllegalStateException( "Should not have been able to enable remote server support in this state" );
        }

        if( !rebelRemoteXml.exists() ) {
            log.warn( "rebel-remote.xml was not found: " + rebelRemoteXml.locationInfo() );
            throw new IllegalStateException( "Should not have been able to enable remote server support in this state" );
        }

        ConfigurationSource rebelXmlSrc = getRebelXmlSource( module );
        ConfigurationSource rebelRemoteXmlSrc = rebelRemoteXml.getConfigurationSource();

        // Sources are passed with rebel.xml first and rebel-remote.xml second, with the module
        // folder as the base directory; the fourth argument is passed as null.
        ConfigurationBuilder confBuilder = new ConfigurationBuilder( rebelXmlSrc, rebelRemoteXmlSrc, moduleFolder.toFile(), null );
        return confBuilder.build();
    }

    /**
     * Resolution order: the module's own rebel.xml, then rebel.xml in the compiler output folder,
     * then saved rebel.xml content. If none is found it throws, and make() turns that into null.
     */
    private static ConfigurationSource getRebelXmlSource( Module module ) {

        RebelXML rebelXml = RebelXML.getInstance( module );
        if( rebelXml.exists() ){
            return rebelXml.getConfigurationSource();
        }

        log.debug("Default rebel.xml not present {}", rebelXml);

        // fall back to rebel.xml in the compiler output, then to saved content
        File rebelXmlFile = getTargetRebelXml(module );
        // isFile() also rules out a directory named rebel.xml.
        if (rebelXmlFile != null && rebelXmlFile.isFile()) {
            return new RebelXmlSource( rebelXmlFile );
        }

        String xmlContent = new IntellijIdeModule( module ).getSavedRebelXmlContent();
        // Saved content that is empty or only whitespace counts as absent.
        if (StringUtils.isNotBlank( xmlContent )){
            return new RebelXmlSource( xmlContent );
        }
        throw new IllegalStateException( "rebel.xml content not found" );
    }

    @Nullable
    private static File getTargetRebelXml(Module module) {

        // Returns null when the module has no compiler extension, no output path, or no rebel.xml
        // directly inside that path.
        CompilerModuleExtension cme = CompilerModuleExtension.getInstance(module);
        if (cme == null) {
            return null;
        }

        VirtualFile targetDir = cme.getCompilerOutputPath();
        if (targetDir == null) {
            return null;
        }

        VirtualFile vFile = targetDir.findChild( "rebel.xml" );
        if (vFile != null && vFile.exists()) {
            log.debug("Using target rebel.xml for remoting {}", vFile);
            return VfsUtil.virtualToIoFile( vFile );
        }
        return null;
    }

    @Override
    public String getName() {
        return module.getName();
    }

    @Override
    public Map< String, String > getAdditionalHeaders() {
        Watcher watcher = Watcher.getInstance();
        // The headers are built from the info read before getLicensing() is called; that call's
        // return value is discarded.
        Licensing.SDKLicenseInfo lastInfo = watcher.getLastLicensingInfo();
        watcher.getLicensing();
        return JRebelLicensing.getAdditionalHeadersForRemotingRequest( lastInfo, "intellij" );
    }

    @Override
    public boolean getDeleteFilesOnSync() {
        // The flag is stored per IdeModule, so each module keeps its own setting.
        return RemoteIdeStorageHelper.isDeleteUnindexedFiles( getIdeModule() );
    }

    @Override
    public void setDeleteFilesOnSync( boolean deleteOnSync ) {
        RemoteIdeStorageHelper.setDeleteUnindexedFiles( getIdeModule(), deleteOnSync );
    }

    @Override
    public Map< String, String > getHashCache( @NotNull URI url ) {
        // State is keyed by both module and URL, so one module synced to two servers keeps
        // separate hash caches and deployment ids.
        return IntellijRemoteStateManager.getInstance().getHashCache( module, url );
    }

    @Override
    public String getDeploymentId( @NotNull URI url ) {
        return IntellijRemoteStateManager.getInstance().getDeploymentId( module, url );
    }

    @Override
    public void setDeploymentId( @Nullable String deploymentId, @NotNull URI url ) {
        IntellijRemoteStateManager.getInstance().setDeploymentId( module, url, deploymentId );
    }

    @NotNull
    static Path getModuleRoot(Module module) {
        log.trace("getModuleRoot for module: {}", module);

        Path moduleRoot = ModuleUtil.getFirstModuleRoot( module );
        log.trace( "Root: {}", moduleRoot );
        if (moduleRoot == null) {
            throw new IllegalStateException(module + " doesn't have content roots or root dir, unable to start remote monitoring");
        }

        return moduleRoot;
    }
}
