// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ide.util.treeView;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.Project;
import java.util.Collection;

public abstract class AbstractTreeNode<T> {
    protected final Project myProject;
    private T myValue;
    private final PresentationData myPresentation = new PresentationData();
    private AbstractTreeNode<?> myParent;

    protected AbstractTreeNode(Project project, T value) {
        myProject = project;
        myValue = value;
    }

    public abstract Collection<? extends AbstractTreeNode<?>> getChildren();
    protected abstract void update(PresentationData presentation);

    /**
     * Always returns true here, while the platform's result tells whether the presentation
     * changed.
     */
    public final boolean update() {
        update(myPresentation);
        return true;
    }

    public final T getValue() { return myValue; }
    public final void setValue(T value) { myValue = value; }
    public final Project getProject() { return myProject; }
    public final AbstractTreeNode<?> getParent() { return myParent; }
    public final void setParent(AbstractTreeNode<?> parent) { myParent = parent; }
    public final PresentationData getPresentation() { return myPresentation; }
    public String getName() { return myPresentation.getPresentableText(); }
    public String toString() { return String.valueOf(getName()); }
}
