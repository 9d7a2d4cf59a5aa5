// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.credentialStore;

public final class Credentials {
    private final String userName;
    private final String password;
    public Credentials(String user, String password) { this.userName = user; this.password = password; }
    public Credentials(String user, char[] password) { this(user, password == null ? null : new String(password)); }
    public String getUserName() { return userName; }
    public String getPasswordAsString() { return password; }
    /**
     * String here; IntelliJ's returns OneTimeString.
     */
    public String getPassword() { return password; }
}
