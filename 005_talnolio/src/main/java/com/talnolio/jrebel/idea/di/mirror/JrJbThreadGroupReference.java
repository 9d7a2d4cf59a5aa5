/*
 * Wraps a thread-group mirror, adding nothing beyond what JrJbObjectReference provides.
 */
package com.talnolio.jrebel.idea.di.mirror;

import com.talnolio.jdi.JRThreadGroupReference;

public class JrJbThreadGroupReference extends JrJbObjectReference<JRThreadGroupReference> {
    public JrJbThreadGroupReference(final JRThreadGroupReference delegate) {
        super(delegate);
    }
}
