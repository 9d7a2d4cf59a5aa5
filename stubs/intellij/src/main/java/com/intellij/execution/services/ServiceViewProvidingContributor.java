// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.services;

public interface ServiceViewProvidingContributor<S, T> extends ServiceViewContributor<S> {
    T asService();
}
