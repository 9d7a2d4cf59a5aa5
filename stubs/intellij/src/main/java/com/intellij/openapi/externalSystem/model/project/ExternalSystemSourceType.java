// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.externalSystem.model.project;

public enum ExternalSystemSourceType { SOURCE, TEST, EXCLUDED, SOURCE_GENERATED, TEST_GENERATED, RESOURCE, TEST_RESOURCE }
