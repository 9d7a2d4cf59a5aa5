// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.j2ee.webSphere.runDebug.configuration;

public class WebSphereModel {
    public String PROFILE_PATH = "";
    public String CELL_NAME = "";
    public String NODE_NAME = "";
    public String SERVER_NAME = "";
    private String home;
    public String getHome() { return home; }
    public void setHome(String home) { this.home = home; }
}
