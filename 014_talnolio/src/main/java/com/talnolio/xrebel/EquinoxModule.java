package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.modules.CoreModule;

/**
 * Registers processors for Equinox class names across both old and new package layouts.
 */
@Singleton
public class EquinoxModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices services) {
	// One processor instance serves both BundleLoader locations.
	services.addProcessorForClasses( new String[] {
			"org.eclipse.osgi.internal.loader.BundleLoader", 
			"org.eclipse.osgi.framework.internal.core.BundleLoader"
		}, new EquinoxBundleLoaderProcessor());
    
    services.addProcessor("org.eclipse.osgi.internal.framework.EquinoxContainer", new EquinoxFrameworkBootDelegationProcessor());
    services.addProcessor("org.eclipse.osgi.framework.internal.core.Framework", new EquinoxFrameworkProcessor());
    services.addProcessor("org.eclipse.osgi.launch.EquinoxFWClassLoader", new EquinoxChildFirstProcessor());
    services.addProcessor("org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader", new EquinoxClassLoaderInterfaceAdder());
  }
}
