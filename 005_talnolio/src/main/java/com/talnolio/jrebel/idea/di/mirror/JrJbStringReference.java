/*
 * Exposes a string mirror's value through the asynchronous valueAsync of the underlying
 * StringReferenceImpl.
 */
package com.talnolio.jrebel.idea.di.mirror;

import com.jetbrains.jdi.StringReferenceImpl;
import com.talnolio.jdi.JRObjectReference;
import com.talnolio.jdi.JRStringReference;

import java.util.concurrent.CompletableFuture;

public class JrJbStringReference extends JrJbObjectReference<JRObjectReference> {
    public JrJbStringReference(final JRStringReference delegate) {
        super(delegate);
    }

    @Override
    protected StringReferenceImpl underlying() {
        // Narrowing the type lets valueAsync call the implementation directly; another underlying
        // type fails here with ClassCastException.
        return (StringReferenceImpl) super.underlying();
    }

    public CompletableFuture<String> valueAsync() {
        return underlying().valueAsync();
    }
}
