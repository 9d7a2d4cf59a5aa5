/*
 * Reports a JDI VMMismatchException to the IDE log as an error attributed to the plugin id
 * "JRebelPlugin", wrapping it in a PluginException whose message carries the original one.
 */
package com.talnolio.jrebel.idea.di;

import com.intellij.diagnostic.PluginException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;
import com.sun.jdi.VMMismatchException;

import java.util.function.Consumer;

public class VmMismatchErrorHandler implements Consumer<VMMismatchException> {
    @Override
    public void accept(final VMMismatchException e) {
        final PluginException pluginException = new PluginException(
                "VMMismatchException: " + e.getMessage(),
                PluginId.getId("JRebelPlugin"));
        // Copying the stack trace makes the logged error point at where the mismatch was thrown
        // rather than at this handler.
        pluginException.setStackTrace(e.getStackTrace());
        Logger.getInstance(VmMismatchErrorHandler.class)
                .error(pluginException);
    }
}
