/*
 * Per-project service holding which agents to launch with, persisted in the workspace file as a
 * root element with one "selection" child whose text is the selection id. At construction, on each
 * set and on each successful load, the lowercased dropdown text is written to preferences under
 * "ide.intellij.active-agents". Until state loads, the default JREBEL applies.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Stores the selection of rebel agents to use when running selected configuration
 * - do we use just JRebel, or just XRebel, or both, for example.
 */
@State(
        name = "RebelAgentSelection",
        storages = {
                @Storage("$WORKSPACE_FILE$")
        }
)
public class RebelAgentSelectionManager implements PersistentStateComponent<Element> {

    public static final Log log = Log.getInstance(RebelAgentSelectionManager.class);

    private static final AgentSelection DEFAULT = AgentSelection.JREBEL;
    private AgentSelection selection = DEFAULT;

    public RebelAgentSelectionManager() {
        storeSelectionMetrics();
    }

    public static RebelAgentSelectionManager getInstance(Project project) {
        return project.getService(RebelAgentSelectionManager.class);
    }

    public AgentSelection getSelection() {
        return selection;
    }

    public void setSelection(AgentSelection selection) {
        this.selection = selection;
        storeSelectionMetrics();
    }

    private void storeSelectionMetrics() {
        PreferencesWrapper.getInstance().getPrefs().put("ide.intellij.active-agents", selection.dropdownText.toLowerCase());
    }

    @Nullable
    @Override
    public Element getState() {
        // The element names here must match what loadState reads back: a "selection" child holding
        // the id text.
        Element selectionElem = new Element("selection");
        selectionElem.addContent(selection.id);
        Element root = new Element("set-by-ij-to-component");
        root.addContent(selectionElem);
        return root;
    }

    @Override
    public void loadState(@NotNull Element element) {
        Element selectionElem = element.getChild("selection");
        // A missing child or an unknown id keeps the current selection and logs a warning rather
        // than failing.
        if (selectionElem == null) {
            log.warn("Workspace file contains empty/malformed state: {}", element);
            return;
        }
        AgentSelection storedSelection = AgentSelection.getById(selectionElem.getText());
        if (storedSelection == null) {
            log.warn("Unknown agent selection id '{}'", selectionElem.getText());
            return;
        }
        selection = storedSelection;
        storeSelectionMetrics();
    }

    // Called when no stored state exists; it only logs, since the field already holds DEFAULT.
    public void noStateLoaded() {
        log.debug("Initializing default agent selection '{}' for project", DEFAULT.fullName);
    }
}
