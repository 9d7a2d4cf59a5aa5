/*
 * Plugin of the JDK patches type; its configuration registers ResourceBundleModule with the core
 * module.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class JdkPatchesPlugin extends XRebelPlugin {

	
	public JdkPatchesPlugin() {
		super(XRebelPluginType.JDK_PATCHES);
	}
	
  protected void configure() {
    bindCoreModule().addModule(ResourceBundleModule.class);
  }



}
