package com.talnolio.xrebel;

public class FeatureFlags {

	private static final boolean securityManagerPresent;

	static {
		// This is read once at class initialization. A security manager installed later is not
		// reflected.
		securityManagerPresent = System.getSecurityManager() != null;
	}

	public static boolean hasSecurityManager() {
		return securityManagerPresent;
	}

	/**
	 * This is true if java.vm.vendor contains either of the two vendor substrings.
	 */
	public static final boolean ibmOrOpenJ9 =
			SystemAccess.getSystemProperty("java.vm.vendor").contains("IBM Corporation") ||
					SystemAccess.getSystemProperty("java.vm.vendor").contains("OpenJ9");

	public static final String javaVmVersion =
			SystemAccess.getSystemProperty("java.vm.version");

	/**
	 * On HotSpot, Thread.join() and join(long, int) both end in join(long); the other VMs named above
	 * are not assumed to, so there the two are traced themselves.
	 */
	public static final boolean extendedThreadJoin = ibmOrOpenJ9;
}
