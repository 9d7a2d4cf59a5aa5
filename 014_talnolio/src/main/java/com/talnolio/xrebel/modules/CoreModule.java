/*
 * Module entry point that is handed the boot-time services through initialize.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.sdk.BoottimeServices;

public interface CoreModule {
	
	void initialize(BoottimeServices boottimeServices);

}
