// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui;

import com.intellij.openapi.Disposable;
import java.awt.Component;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

public class TabbedPaneWrapper {
    private final JTabbedPane tabbedPane = new JTabbedPane();
    /**
     * parentDisposable is ignored; the IDE ties the wrapper's disposal to it.
     */
    public TabbedPaneWrapper(Disposable parentDisposable) {}
    public void addTab(String title, Component component) { tabbedPane.addTab(title, component); }
    public JComponent getComponent() { return tabbedPane; }
    public int getSelectedIndex() { return tabbedPane.getSelectedIndex(); }
    public void setSelectedIndex(int index) { tabbedPane.setSelectedIndex(index); }
    public int getTabCount() { return tabbedPane.getTabCount(); }
    public void setTabLayoutPolicy(int policy) { tabbedPane.setTabLayoutPolicy(policy); }
    public void addChangeListener(ChangeListener listener) { tabbedPane.addChangeListener(listener); }
}
