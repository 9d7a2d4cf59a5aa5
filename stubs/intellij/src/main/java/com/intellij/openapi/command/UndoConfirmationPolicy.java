// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.command;

public enum UndoConfirmationPolicy { DEFAULT, DO_NOT_REQUEST_CONFIRMATION, REQUEST_CONFIRMATION }
