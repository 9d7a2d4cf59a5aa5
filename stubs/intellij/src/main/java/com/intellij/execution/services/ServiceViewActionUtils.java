// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.services;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKey;

public final class ServiceViewActionUtils {
    /** The selected items of the Services view, as the view's data context gives them. */
    public static final DataKey<Object[]> SELECTED_ITEMS = DataKey.create("selectedItems");
    private ServiceViewActionUtils() {}

    public static <T> T getTarget(AnActionEvent e, Class<T> clazz) {
        Object[] items = e.getData(SELECTED_ITEMS);
        if (items == null || items.length != 1) return null;
        return clazz.isInstance(items[0]) ? clazz.cast(items[0]) : null;
    }
}
