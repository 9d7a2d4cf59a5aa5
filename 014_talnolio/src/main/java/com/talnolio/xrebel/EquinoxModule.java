/*
 * Registers the Equinox bytecode processors by fully qualified class name. The bundle loader is
 * registered under both its package names, and the container and the Framework class get
 * boot-delegation changes. The launcher class loader gets the child-first guard, and the default
 * class loader gets the interface addition.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class EquinoxModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices services) {
	// One processor instance is shared by both bundle loader class names.
	services.addCBP( new String[] {
			"org.eclipse.osgi.internal.loader.BundleLoader", 
			"org.eclipse.osgi.framework.internal.core.BundleLoader"
		}, new EquinoxBundleLoaderProcessor());
    
    services.addCBP("org.eclipse.osgi.internal.framework.EquinoxContainer", new EquinoxFrameworkBootDelegationProcessor());
    services.addCBP("org.eclipse.osgi.framework.internal.core.Framework", new EquinoxFrameworkProcessor());
    services.addCBP("org.eclipse.osgi.launch.EquinoxFWClassLoader", new EquinoxChildFirstProcessor());
    services.addCBP("org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader", new EquinoxClassLoaderInterfaceAdder());
  }
}
