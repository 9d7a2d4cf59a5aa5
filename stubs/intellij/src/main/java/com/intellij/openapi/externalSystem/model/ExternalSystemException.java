// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.externalSystem.model;

public class ExternalSystemException extends RuntimeException {
    public ExternalSystemException(String message) { super(message); }
}
