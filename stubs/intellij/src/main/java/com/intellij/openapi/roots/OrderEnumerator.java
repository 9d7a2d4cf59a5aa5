// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.util.Processor;

public class OrderEnumerator {
    private final Module module;
    private boolean librariesOnly;

    private OrderEnumerator(Module module) { this.module = module; }

    public static OrderEnumerator orderEntries(Module module) { return new OrderEnumerator(module); }

    public OrderEnumerator librariesOnly() { librariesOnly = true; return this; }

    public void forEachLibrary(Processor<? super Library> processor) {
        for (OrderEntry entry : ModuleRootManager.getInstance(module).getOrderEntries()) {
            if (entry instanceof LibraryOrderEntry) {
                Library library = ((LibraryOrderEntry) entry).getLibrary();
                if (library != null && !processor.process(library)) return;
            }
        }
    }
}
