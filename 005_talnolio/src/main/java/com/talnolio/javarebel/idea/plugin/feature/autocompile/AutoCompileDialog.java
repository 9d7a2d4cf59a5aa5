/*
 * Builds the prompt that asks whether to turn on automatic save and compilation. The constructor
 * sets the button labels, title and icon, then calls init, which builds the content from
 * createCenterPanel (the message) and createSouthAdditionalPanel (a help link next to the
 * buttons).
 */
package com.talnolio.javarebel.idea.plugin.feature.autocompile;

import com.intellij.openapi.ui.DialogWrapper;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;

class AutoCompileDialog extends DialogWrapper {

    AutoCompileDialog(@NotNull Component parent) {
        super(parent, false);
        setOKButtonText("Enable");
        setCancelButtonText("Not now");
        setTitle("JRebel: enable automatic save and compilation?");
        setResizable(false);
        getWindow().setIconImage(RebelImage.PYRAMID_JR.getImage());
        // init builds the panels and buttons, so it runs last, after the labels, title and icon
        // above are set.
        super.init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel centerPanel = new JPanel(new BorderLayout());
        JLabel bodyLabel = new JLabel(getDialogBodyText());
        centerPanel.add(bodyLabel, BorderLayout.WEST);
        // The empty insets are 5 on top, 0 on the left, 15 on the bottom and 10 on the right,
        // which keeps the text away from the button row below.
        centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 15, 10));
        return centerPanel;
    }

    @NotNull
    private String getDialogBodyText() {
        return "JRebel works better with automatic save and compilation. Would you like to enable these settings?";
    }

    @Nullable
    @Override
    protected JPanel createSouthAdditionalPanel() {
        // Target of the "More information" hyperlink, placed at the left of the bottom row.
        String href = "https://manuals.example/ide/intellij-automatic-compilation.html";
        JPanel layer = new JPanel(new BorderLayout());
        layer.add(new JHyperLabel("More information", href), BorderLayout.WEST);
        return layer;
    }

}
