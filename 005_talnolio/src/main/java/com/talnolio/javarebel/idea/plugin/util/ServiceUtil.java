/*
 * Gives code one place to look up IDE application and project services through a replaceable
 * factory. The default factory asks the application or the given project. Module lookups throw
 * UnsupportedOperationException.
 */
package com.talnolio.javarebel.idea.plugin.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class ServiceUtil {
    /**
     * Being a public non-final static field, it can be reassigned, and every caller that goes
     * through FACTORY then gets the replacement.
     */
    public static ServiceFactory FACTORY = new ServiceFactory() {
        @Override
        public <T> T getApplicationService(@NotNull Class<T> aClass) {
            return ApplicationManager.getApplication().getService(aClass);
        }

        @Override
        public <T> T getProjectService(@NotNull Project project, @NotNull Class<T> aClass) {
            return project.getService(aClass);
        }

        @Override
        public <T> T getModuleService(@NotNull Class<T> aClass) {
            throw new UnsupportedOperationException("Not implemented yet.");
        }
    };

    public interface ServiceFactory {

        <T> T getApplicationService(@NotNull Class<T> aClass);

        <T> T getProjectService(@NotNull Project project, @NotNull Class<T> aClass);

        <T> T getModuleService(@NotNull Class<T> aClass);
    }


}
