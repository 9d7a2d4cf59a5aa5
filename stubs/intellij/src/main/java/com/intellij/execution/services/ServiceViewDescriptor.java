// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.services;

import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.actionSystem.ActionGroup;
import java.awt.event.MouseEvent;
import javax.swing.JComponent;

public interface ServiceViewDescriptor {
    ItemPresentation getPresentation();
    default String getId() { return getPresentation().getPresentableText(); }
    default JComponent getContentComponent() { return null; }
    default ActionGroup getToolbarActions() { return null; }
    default ActionGroup getPopupActions() { return getToolbarActions(); }
    default boolean handleDoubleClick(MouseEvent event) { return false; }
}
