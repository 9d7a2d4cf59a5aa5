/*
 * Registers AbstractInvokerCBP for CXF's invoker and records a CXF mapping for each reflective
 * service call it reports.
 */
package com.talnolio.xrebel.reqint.mappings.cxf;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.reqint.mappings.BaseMappingDiscoveryModule;
import com.talnolio.xrebel.reqint.mappings.MethodMappingInfo;

import java.lang.reflect.Method;

@Singleton
public class CXFMappingDiscoveryModule extends BaseMappingDiscoveryModule {

	@Override
	public void initialize(BoottimeServices services) {
		services.addCBP("org.apache.cxf.service.invoker.AbstractInvoker", new AbstractInvokerCBP());
	}

	/**
	 * The arguments arrive as Object and are cast to Method and String, so any other types throw
	 * ClassCastException. The service class name is recorded together with the invoked method's
	 * declaring class and name.
	 */
	public static void discoverMapping(ClassLoader loader, Object methodObject, Object serviceClassName) {
		Method method = (Method) methodObject;
		String name = (String) serviceClassName;
		registerMapping(new MethodMappingInfo(MethodMappingInfo.Framework.cxf, name, method.getDeclaringClass().getName(), method.getName()));
	}

}
