/*
 * Provides a toolbar combo box that shows and changes a project's agent selection. update reads
 * the current AgentSelection for the event's project from RebelAgentSelectionManager and shows its
 * dropdownText. createPopupActionGroup builds the popup from the button's data context, with one
 * SelectConfigAction per selection. Choosing an entry writes that selection back to the same
 * per-project manager. The manager is the only shared state, so the combo box text follows it on
 * the next update.
 */
package com.talnolio.javarebel.idea.plugin.runner.selection;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ex.ComboBoxAction;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.runner.AgentSelection;
import com.talnolio.javarebel.idea.plugin.runner.RebelAgentSelectionManager;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class JXRComboBoxAction extends ComboBoxAction implements DumbAware {

    /**
     * Popup entry bound to one project and one fixed selection. Its label and tooltip are set once
     * on the template presentation at construction, and the false flag keeps the label literal,
     * with no mnemonic parsing.
     */
    static class SelectConfigAction extends AnAction implements DumbAware {

        private Project project;
        private AgentSelection selection;

        SelectConfigAction(Project project, AgentSelection selection) {
            this.project = project;
            this.selection = selection;
            Presentation presentation = getTemplatePresentation();
            presentation.setText(selection.dropdownText, false);
            presentation.setDescription(selection.tooltipText);
        }

        @Override
        public void actionPerformed(AnActionEvent e) {
            // Storing the choice in the manager is what makes the combo box show it, because
            // update reads the selection back from there.
            RebelAgentSelectionManager.getInstance(project).setSelection(selection);
            Presentation presentation = e.getPresentation();
            presentation.setText(selection.dropdownText, false);
        }

    }

    public JXRComboBoxAction(String title) {
        setPopupTitle(title);
    }

    @Override
    public void update(AnActionEvent e) {
        Project project = e.getData(CommonDataKeys.PROJECT);
        // A missing, disposed or not yet initialized project disables the combo box, and the
        // manager is not asked for a selection.
        if (project == null || project.isDisposed() || !project.isInitialized()) {
            e.getPresentation().setEnabled(false);
            return;
        }
        AgentSelection selection = RebelAgentSelectionManager.getInstance(project).getSelection();
        e.getPresentation().setText(selection.dropdownText);
        e.getPresentation().setEnabled(true);
    }

    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // update runs on a background thread; it only reads event data and the manager's current
        // selection.
        return ActionUpdateThread.BGT;
    }

    @Override
    protected @NotNull DefaultActionGroup createPopupActionGroup(JComponent button) {
        DefaultActionGroup allActionsGroup = new DefaultActionGroup();
        DataContext dataContext = DataManager.getInstance().getDataContext(button);
        Project project = CommonDataKeys.PROJECT.getData(dataContext);
        // Without a project in the button's context the popup stays empty; otherwise it lists
        // JREBEL, XREBEL and JXR in that order.
        if (project != null) {
            allActionsGroup.add(new SelectConfigAction(project, AgentSelection.JREBEL));
            allActionsGroup.add(new SelectConfigAction(project, AgentSelection.XREBEL));
            allActionsGroup.add(new SelectConfigAction(project, AgentSelection.JXR));
        }
        return allActionsGroup;
    }

}
