// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.javaee.oss.server;

public class JavaeeServerModel {
    private String home;
    public String getHome() { return home; }
    public void setHome(String home) { this.home = home; }
}
