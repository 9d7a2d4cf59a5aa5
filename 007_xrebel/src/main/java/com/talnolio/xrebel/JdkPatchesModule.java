package com.talnolio.xrebel;

import com.talnolio.xrebel.util.VersionComparator;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

import java.lang.reflect.Proxy;

import javax.net.ssl.SSLSocketFactory;

@Singleton
public class JdkPatchesModule implements CoreModule {

	@Override
	public void initialize(BoottimeServices services) {
		String jrebelVersion = (String) JRebelDetector.INSTANCE.getInfo().get("jrebelVersion");
		// The SSL patch is skipped only when JRebel reports a version older than 7.0.4. With no
		// JRebel version it is applied.
		if (jrebelVersion == null || !VersionComparator.isOlder(jrebelVersion, "7.0.4")) {
			services.addBoottimeCBP(SSLSocketFactory.class, new SSLSocketFactoryTransform());
		}
		// The Proxy patch is always registered.
		services.addBoottimeCBP(Proxy.class, new ProxyClassTransform());
	}

}
