/*
 * Step card for the reload step, giving numbered instructions: run the app with JRebel, change
 * code, watch the JRebel console and refresh the app. The second item is a plain label whose text
 * depends on whether the auto-compile feature is enabled for the project. That state is checked
 * again every time the card is expanded.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.feature.autocompile.AutoCompileFeature;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;
import com.talnolio.jrebel.ide.common.guide.model.GuideModelStep;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ReloadStepPanel extends StepPanel {

    private final Project project;

    /**
     * Created in createInstructionsComponent, and it must exist before showAsExpanded calls
     * updateCompileBullet.
     */
    private JLabel compileBulletLabel;
    /**
     * Null until the first check, so the first expansion always sets the label text.
     */
    private Boolean lastAutoCompileEnabled;

    public ReloadStepPanel(GuideModelStep step, Project project) {
        super(step);
        this.project = project;
    }

    @Override
    protected JComponent createInstructionsComponent(GuideModel.Step stepEnum) {
        JPanel p = createInstructionsPanel();

        p.add(new InlineTextPane()
                .text("Start or restart the app with “Run with JRebel” (toolbar button ")
                .icon(RebelImage.PYRAMID_RUN_16X16.getIcon())
                .text(" at the top) or via CLI.\n"));
        p.add(new InlineTextPane().text("1. Change something in the application code."));

        compileBulletLabel = new JLabel();
        compileBulletLabel.setFont(GuideUIConstants.INSTRUCTIONS_FONT);
        p.add(compileBulletLabel);

        p.add(new InlineTextPane()
                .text("3. Watch the ").link("JRebel Console", cmd(GuideCommand.OPEN_JREBEL_CONSOLE))
                .text(" (bottom-right icon ").icon(RebelImage.JRCONSOLE_NORMAL_16x16.getIcon()).text(" in the IDE) for “reloaded classes/resources”"));
        p.add(new InlineTextPane()
                .text("4. Refresh the app/browser, no restart needed!"));

        return p;
    }

    @Override
    protected void showAsExpanded() {
        super.showAsExpanded();
        updateCompileBullet();
    }

    private void updateCompileBullet() {
        // If auto-compile is enabled, item 2 says compilation is automatic; otherwise it points to
        // Build → Build Project.
        boolean isEnabled = AutoCompileFeature.isFeatureAlreadyEnabled(project);

        // The label is rewritten only when the auto-compile state has changed since the last
        // expansion.
        if (lastAutoCompileEnabled != null && lastAutoCompileEnabled == isEnabled) {
            return;
        }

        lastAutoCompileEnabled = isEnabled;
        compileBulletLabel.setText(isEnabled
                ? "2. Compilation happens automatically!"
                : "2. Use Build → Build Project to compile classes and update your application.");
    }
}
