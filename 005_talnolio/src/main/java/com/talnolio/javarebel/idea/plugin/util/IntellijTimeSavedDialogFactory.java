/*
 * Supplies the shared time-saved dialog with insets and sizes built through the IDE's scaling
 * helpers, so its layout follows the IDE's UI scale.
 */
package com.talnolio.javarebel.idea.plugin.util;

import com.intellij.util.ui.JBInsets;

import java.awt.Dimension;
import java.awt.Insets;

import org.zeroturnaround.jrebel.ide.common.ui.timesaved.TimeSavedDialogFactory;

public class IntellijTimeSavedDialogFactory extends TimeSavedDialogFactory {
    @Override
    public Insets createInsets(int top, int left, int bottom, int right) {
        return new JBInsets(top, left, bottom, right);
    }

    @Override
    public Dimension createDimension(int width, int height) {
        return UiUtil.getDimensions(width, height);
    }
}
