// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.services;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.navigation.ItemPresentation;
import javax.swing.Icon;

public class SimpleServiceViewDescriptor implements ServiceViewDescriptor {
    private final ItemPresentation presentation;
    public SimpleServiceViewDescriptor(String name, Icon icon) {
        PresentationData data = new PresentationData();
        data.setPresentableText(name);
        data.setIcon(icon);
        this.presentation = data;
    }
    @Override public ItemPresentation getPresentation() { return presentation; }
}
