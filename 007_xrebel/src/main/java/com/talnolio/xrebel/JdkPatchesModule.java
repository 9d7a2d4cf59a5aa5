package com.talnolio.xrebel;

import com.talnolio.xrebel.util.VersionComparator;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

import java.lang.reflect.Proxy;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@Singleton
public class JdkPatchesModule implements CoreModule {

	private static final Logger log = LoggerFactory.getLogger("JdkPatches");

	@Override
	public void initialize(BoottimeServices services) {
		String jrebelVersion = JRebelDetector.INSTANCE.getInfo().get("jrebelVersion");
		// The SSL patches are skipped only when JRebel reports a version older than 7.0.4. With no
		// JRebel version they are applied. The three are registered together because the
		// default-factory guard and the getDefault rewrites depend on each other at runtime.
		if (jrebelVersion == null || !VersionComparator.isOlder(jrebelVersion, "7.0.4")) {
			services.addCBP("javax.net.ssl.SSLSocketFactory$DefaultFactoryHolder", new SSLSocketFactoryPatch());
			services.addBoottimeCBP(SSLSocketFactory.class, new SslTransformsProcessor());
			services.addBoottimeCBP(HttpsURLConnection.class, new SslDefaultFactoryProcessor());
		}
		// The Proxy patch is always registered.
		services.addBoottimeCBP(Proxy.class, new ProxyClassProcessor());
		try {
			// Looked up by name because the class is JDK-internal; if it is missing only the lambda
			// patch is skipped and the others stay registered.
			services.addBoottimeCBP(Class.forName("java.lang.invoke.InnerClassLambdaMetafactory"),
					new LambdaInnerClassProcessor(jrebelVersion));
		} catch (ClassNotFoundException e) {
			log.error("InnerClassLambdaMetafactory not found", e);
		}
	}

}
