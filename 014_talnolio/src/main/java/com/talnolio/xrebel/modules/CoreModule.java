package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.BoottimeServices;

public interface CoreModule {
	
	/**
	 * Called once with the services available at boot.
	 */
	void initialize(BoottimeServices boottimeServices);

}
