/*
 * Step card for startup configuration. It tells the user where the JRebel Startup settings are and
 * lists four links, one per run mode (IDE, local command line, remote server or VM, Broker). Each
 * link is bound to its own guide command.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import com.intellij.icons.AllIcons;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;
import com.talnolio.jrebel.ide.common.guide.model.GuideModelStep;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class StartupConfigurationStepPanel extends StepPanel {

    public StartupConfigurationStepPanel(GuideModelStep step) {
        super(step);
    }

    @Override
    protected JComponent createInstructionsComponent(GuideModel.Step stepEnum) {
        JPanel p = createInstructionsPanel();

        p.add(new InlineTextPane()
                .text("In the JRebel panel, click ").icon(AllIcons.General.Settings).text(" → JRebel & XRebel → JRebel Startup.\n\n").text("Choose how you run your app:"));

        // The "\n" after every link but the last keeps one bullet per line.
        p.add(new InlineTextPane()
                .bullet().link("Run via IDE (default)", cmd(GuideCommand.OPEN_STARTUP_IDE)).text("\n")
                .bullet().link("Run locally from command line", cmd(GuideCommand.OPEN_STARTUP_CLI)).text("\n")
                .bullet().link("Run on a remote server or VM", cmd(GuideCommand.OPEN_STARTUP_REMOTE)).text("\n")
                .bullet().link("Run via Broker", cmd(GuideCommand.OPEN_STARTUP_BROKER)));

        return p;
    }
}
