/*
 * Draws the top banner of the setup guide on a BorderLayout. The title label with its icon sits on
 * the west side, a help icon linking to the web manual sits on the east, and the after-activation
 * greeting sits along the south edge. A one-pixel line is drawn under the banner. refresh shows
 * the greeting only while the given model reports isAfterInstallation. The constructor calls it
 * once with the GuideModel singleton.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import com.intellij.util.ui.JBUI;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class HeaderPanel extends JPanel {

    /**
     * refresh depends on this label, so the constructor must create it before it calls refresh.
     */
    private JLabel afterActivationMessageLabel;

    public HeaderPanel() {
        setBackground(GuideUIConstants.BACKGROUND);
        configureLayout();
        addLogo();
        addInfoButton();
        afterActivationMessageLabel = addAfterActivationText();
        refresh(GuideModel.getInstance());
        setVisible(true);
    }

    private void configureLayout() {
        // The matte border is one pixel at the bottom only, which separates the header from the
        // content below it.
        setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, GuideUIConstants.BORDER));
        setLayout(new BorderLayout(0, 0));
    }

    private void addLogo() {
        JLabel headerLabel = new JLabel("setup guide");
        headerLabel.setOpaque(false);
        headerLabel.setFont(GuideUIConstants.GUIDE_TITLE_FONT);
        Icon icon = RebelImage.GUIDE_HEADER.getIcon();
        headerLabel.setIcon(icon);
        headerLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        headerLabel.setVerticalTextPosition(SwingConstants.CENTER);
        // The gap between icon and text is scaled with JBUI.scale, so it grows with the IDE's UI
        // scale.
        headerLabel.setIconTextGap(JBUI.scale(8));
        headerLabel.setBorder(GuideUIConstants.HEADER_LOGO_PADDING);
        add(headerLabel, BorderLayout.WEST);
    }

    private void addInfoButton() {
        // The label text is empty, so only the help icon shows. A click opens
        // SETUP_GUIDE_INFO_LINK.
        JHyperLabel info = new JHyperLabel(RebelImage.GUIDE_HELP.getIcon(), "", GuideUIConstants.SETUP_GUIDE_INFO_LINK, null);
        info.setToolTipText("Open web manual");
        JPanel right = new JPanel(new BorderLayout());
        right.setOpaque(false);
        // The right-hand wrapper reuses the logo padding, which keeps the help icon level with the
        // title.
        right.setBorder(GuideUIConstants.HEADER_LOGO_PADDING);
        right.add(info, BorderLayout.CENTER);
        add(right, BorderLayout.EAST);
    }

    private JLabel addAfterActivationText() {
        JLabel afterActivationMessageLabel = new JLabel(GuideUIConstants.AFTER_ACTIVATION_TEXT);
        afterActivationMessageLabel.setFont(GuideUIConstants.CONGRATULATIONS_FONT);
        afterActivationMessageLabel.setBorder(GuideUIConstants.AFTER_ACTIVATION_TEXT_PADDING);
        add(afterActivationMessageLabel, BorderLayout.SOUTH);
        return afterActivationMessageLabel;
    }


    /**
     * This only toggles visibility, and the label is never rebuilt.
     */
    public void refresh(GuideModel model) {
        afterActivationMessageLabel.setVisible(model.isAfterInstallation());
    }

}
