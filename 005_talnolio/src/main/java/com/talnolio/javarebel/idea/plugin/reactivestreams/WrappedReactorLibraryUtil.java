/*
 * Calls the reactive streams plugin's static hasReactorLibrary(Project) by reflection, inside a
 * read action, to tell whether a project uses Reactor. As with the settings wrapper, isAvailable
 * must have run once. It loads the class and method and sets the flag that hasReactorLibrary
 * checks.
 */
package com.talnolio.javarebel.idea.plugin.reactivestreams;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;

import java.lang.reflect.Method;

import org.zeroturnaround.jrebel.client.logger.Log;

public class WrappedReactorLibraryUtil {

    private static final Log log = Log.getInstance(WrappedReactorLibraryUtil.class);

    private static boolean available = false;
    private static boolean initialized = false;
    private static Class<?> rluKlass;
    private static Method mHasReactorLibrary;

    private synchronized static void init() {
      initialized = true;
      if (!PluginManagerCore.isPluginInstalled(PluginId.getId("com.intellij.reactivestreams"))) {
        log.info("Plugin \"com.intellij.reactivestreams\" is not installed");
        return;
      }
      try {
        rluKlass = ReactiveStreamsUtil.loadPluginClass("com.intellij.reactivestreams.reactor.util.ReactorLibraryUtil");
        mHasReactorLibrary = rluKlass.getDeclaredMethod("hasReactorLibrary", Project.class);
        mHasReactorLibrary.setAccessible(true);
        available = true;
      } catch (ClassNotFoundException | IllegalArgumentException | NoSuchMethodException | SecurityException e) {
        log.error("ReactorLibraryUtil class loading failed", e);
      }
    }

    public synchronized static boolean isAvailable() {
        if (!initialized) {
            init();
        }
        return available;
    }

    /**
     * Throws IllegalStateException when the wrapper is unavailable. A reflective failure or
     * IllegalArgumentException is logged at trace level and reported as false.
     */
    public static final boolean hasReactorLibrary(Project project) {
        if (!available) {
            throw new IllegalStateException("WrappedReactorLibraryUtil not available.");
        }
        try {
          // Wraps the call so that it runs under runReadAction. Every throwable is rethrown as it
          // is, so an InvocationTargetException from the plugin method is caught below as a
          // ReflectiveOperationException and gives false.
          ThrowableComputable<Boolean, ReflectiveOperationException> comp = () -> {
            try {
              return (Boolean) mHasReactorLibrary.invoke(null, project);
            } catch(Throwable t) {
               throw rethrowUnchecked(t);
            }
          };
          boolean hasLibraryClass = ApplicationManager.getApplication().runReadAction(comp);
          log.trace("project {} has library class: {}", project.getName(), hasLibraryClass);
          return hasLibraryClass;
        } catch(ReflectiveOperationException | IllegalArgumentException ex) {
          log.trace("failed to invoke hasLibraryClass method on project " + project.getName(), ex);
        }
        return false;
    }

   /**
    * Throws the given throwable unchanged. Because the type parameter T is erased, a checked
    * exception passes without being declared; the RuntimeException return type only lets callers
    * write throw.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T { throw (T) throwable; };

}
