/*
 * Reaches the reactive streams plugin's per-project settings object through reflection, so this
 * code does not link against that plugin. A one-time static init, triggered by isAvailable, checks
 * that the plugin is installed and looks up its static getInstance(Project); getInstance here
 * wraps the object that method returns. isAvailable must run before getInstance, because
 * getInstance only reads the available flag and throws IllegalStateException while it is false.
 */
package com.talnolio.javarebel.idea.plugin.reactivestreams;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.intellij.util.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.jrebel.client.logger.Log;

public class WrappedReactiveStreamsSettings {

  private static final Log log = Log.getInstance(WrappedReactiveStreamsSettings.class);

  /**
   * The plugin's settings object for one project; every accessor below calls its methods
   * reflectively.
   */
  private Object delegate = null;

  /**
   * Each method is looked up on first use from the delegate's runtime class and cached per wrapper
   * instance.
   */
  private Method isStackFrameCustomizationEnabledMethod = null;
  private Method setStackFrameCustomizationEnabledMethod = null;
  private Method getDebugInitializationTypeMethod = null;

  private static boolean available = false;
  private static boolean initialized = false;
  private static Class<?> rssKlass;
  private static Method mGetInstance;

  /**
   * initialized is set first, so a failed lookup is never retried. available becomes true only
   * after both the class and the method are found.
   */
  private synchronized static void init() {
    initialized = true;
    if(!PluginManagerCore.isPluginInstalled(PluginId.getId("com.intellij.reactivestreams"))){
      log.info("Plugin \"com.intellij.reactivestreams\" is not installed");
      return;
    }
    try {
      rssKlass = ReactiveStreamsUtil.loadPluginClass("com.intellij.reactivestreams.settings.ReactiveStreamsSettings");
      mGetInstance = rssKlass.getDeclaredMethod("getInstance", Project.class);
      // setAccessible allows getInstance to be called even when it is not public.
      mGetInstance.setAccessible(true);
      available = true;
    } catch (ClassNotFoundException | IllegalArgumentException | NoSuchMethodException | SecurityException e) {
      log.error("ReactiveStreamsSettings class loading failed", e);
    }
  }

  public synchronized static boolean isAvailable() {
    if (!initialized) {
      init();
    }
    return available;
  }

  public static WrappedReactiveStreamsSettings getInstance(Project project) throws Exception {
    if (!available) {
      throw new IllegalStateException("WrappedReactiveStreamsSettings not available.");
    }
    return new WrappedReactiveStreamsSettings(project);
  }

  private WrappedReactiveStreamsSettings(Project project) throws Exception {
    log.trace("getting streams wrapper for project");
    try {
      // The receiver is null because getInstance is static. Reflective failures are rethrown as a
      // checked Exception with the cause attached.
      this.delegate = mGetInstance.invoke(null, project);
      log.trace("got streams wrapper");
    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException e) {
      log.error("ReactiveStreamsSettings instance loading failed", e);
      throw new Exception("Failed to wrap ReactiveStreamsSettings instance", e);
    }
  }

  public boolean isStackFrameCustomizationEnabled() {
    if (this.isStackFrameCustomizationEnabledMethod == null) {
      this.isStackFrameCustomizationEnabledMethod = ReflectionUtil.getDeclaredMethod(delegate.getClass(), "isStackFrameCustomizationEnabled");
    }

    try {
      // The unboxing cast throws if the method returns null or a non-Boolean value. Reflective
      // failures surface as RuntimeException.
      return (Boolean) this.isStackFrameCustomizationEnabledMethod.invoke(delegate);
    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }

  public void setStackFrameCustomizationEnabled(boolean enabled) {
    if (this.setStackFrameCustomizationEnabledMethod == null) {
      this.setStackFrameCustomizationEnabledMethod = ReflectionUtil.getDeclaredMethod(delegate.getClass(), "setStackFrameCustomizationEnabled", boolean.class);
    }

    try {
      this.setStackFrameCustomizationEnabledMethod.invoke(delegate, enabled);
    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returned as a plain Object because its type belongs to the plugin; the caller compares its
   * toString() text.
   */
  public Object getDebugInitializationType() {
    if (this.getDebugInitializationTypeMethod == null) {
      this.getDebugInitializationTypeMethod = ReflectionUtil.getDeclaredMethod(delegate.getClass(), "getDebugInitializationType");
    }

    try {
      return this.getDebugInitializationTypeMethod.invoke(delegate);
    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }
}
