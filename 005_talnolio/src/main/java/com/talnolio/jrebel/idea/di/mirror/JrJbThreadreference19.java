/*
 * Adapts a JRThreadReference19 to the thread wrapper; the cast through Object defers the type
 * check to runtime.
 */
package com.talnolio.jrebel.idea.di.mirror;

import com.talnolio.jdi.JRThreadReference;
import com.talnolio.jdi.JRThreadReference19;

public class JrJbThreadreference19 extends JrJbThreadReference {
    public JrJbThreadreference19(final JRThreadReference19 delegate) {
        super((JRThreadReference) (Object) delegate);
    }
}
