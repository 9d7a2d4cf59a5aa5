@file:JvmName("IntellijListenerUtilKt")

package com.talnolio.javarebel.idea.plugin.setup

import com.talnolio.javarebel.idea.plugin.setup.IntellijListenerUtil.ModuleLoadListener
import com.talnolio.javarebel.idea.plugin.setup.IntellijListenerUtil.ProjectRootsListener
import java.util.ArrayList
import java.util.Collections

/**
 * Collection of current listeners interested in root change events.
 * Listeners must be added/removed as part of the object creation/
 * destruction making sure the lifecycle is correct and a listener
 * doesn't receive events after it's conceptually removed.
 */
internal val listenerRoots = Collections.synchronizedCollection(ArrayList<ListenerHolder<ProjectRootsListener>>())

/**
 * Collection of current listeners interested in loaded module events.
 * Listeners must be added/removed as part of the object creation/
 * destruction making sure the lifecycle is correct and a listener
 * doesn't receive events after it's conceptually removed.
 */
internal val listenerModules = Collections.synchronizedCollection(ArrayList<ListenerHolder<ModuleLoadListener>>())
