/*
 * Lists the known server kinds, each pairing a display name with a domainBased flag that is true
 * only for GLASSFISH, PAYARA, WAS, WLP and WEBLOGIC, plus an UNKNOWN constant.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator;

public enum ServerType {

	GAE(false, "Google AppEngine"),
	GERONIMO(false, "Geronimo"),
	GLASSFISH(true, "GlassFish"),
	PAYARA(true, "Payara"),
	JBOSS(false, "JBoss"),
	WILDFLY(false, "WildFly"),
	JETTY(false, "Jetty"),
	RESIN(false, "Resin"),
	TCSERVER(false, "tcServer"),
	TOMCAT(false, "Tomcat"),
	TOMEE(false, "TomEE"),
	VIRGO(false, "Virgo"),
	WAS(true, "WebSphere"),
	WLP(true, "WLP"),
	WEBLOGIC(true, "WebLogic"),
	SPRINGBOOT(false, "SpringBoot"),

	UNKNOWN(false, "Unknown")
	;

	private final boolean domainBased;
	private final String displayName;

	private ServerType(boolean domainBased, String displayName) {
		this.domainBased = domainBased;
		this.displayName = displayName;
	}

	/**
	 * Returns the readable label, e.g. "WebSphere" for WAS, not the constant name.
	 */
	public String getDisplayName() {
		return displayName;
	}
}
