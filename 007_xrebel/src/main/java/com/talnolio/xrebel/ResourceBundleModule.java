/*
 * Registers ResourceBundleTransform as a boot-time class processor for java.util.ResourceBundle,
 * with no condition, whenever this module is initialized.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

import java.util.ResourceBundle;

@Singleton
public class ResourceBundleModule implements CoreModule {

	@Override
	public void initialize(BoottimeServices services) {
		services.addBoottimeCBP(ResourceBundle.class, new ResourceBundleTransform());
	}

}
