// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui.table;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JBTable extends JTable {
    private boolean striped;
    public JBTable() {}
    public JBTable(TableModel model) { super(model); }
    /**
     * Only the flag is kept; rows are not painted striped, unlike the IDE's table.
     */
    public void setStriped(boolean striped) { this.striped = striped; }
    public boolean isStriped() { return striped; }
}
