package com.talnolio.xrebel.sdk.appsourceinfo;

/**
 * Identifies an application by its entry point class.
 */
public class EntryPointClassAppSourceInfo implements AppSourceInfo {
	/**
	 * The class stays as given and is never loaded here, so the instance does not start the
	 * application.
	 */
	public final Class<?> entryPointClass;

	public EntryPointClassAppSourceInfo(Class<?> entryPointClass) {
		this.entryPointClass = entryPointClass;
	}
}
