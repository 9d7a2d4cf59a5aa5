package com.talnolio.javarebel.idea.plugin.setup

import com.intellij.openapi.Disposable

/**
 * Listener container that removes itself from the collection when disposed.
 * @param T Type of the listener contained.
 */
internal class ListenerHolder<T>(
    private val callbacks: MutableCollection<ListenerHolder<T>>,
    val listener: T,
) : Disposable {
    override fun dispose() {
        // Removal stops further events from reaching this listener.
        callbacks.remove(this)
    }

    init {
        // Constructing a holder is the registration; there is no separate add call.
        callbacks.add(this)
    }
}
