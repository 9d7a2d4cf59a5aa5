// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.ui;

public class ConsoleViewContentType {
    public static final ConsoleViewContentType NORMAL_OUTPUT = new ConsoleViewContentType("NORMAL_OUTPUT");
    public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType("ERROR_OUTPUT");
    public static final ConsoleViewContentType USER_INPUT = new ConsoleViewContentType("USER_INPUT");
    public static final ConsoleViewContentType SYSTEM_OUTPUT = new ConsoleViewContentType("SYSTEM_OUTPUT");
    public static final ConsoleViewContentType LOG_DEBUG_OUTPUT = new ConsoleViewContentType("LOG_DEBUG_OUTPUT");
    public static final ConsoleViewContentType LOG_INFO_OUTPUT = new ConsoleViewContentType("LOG_INFO_OUTPUT");
    private final String name;
    public ConsoleViewContentType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
