/*
 * Stand-in for org.eclipse.wst.server.ui.editor.ServerEditorSection of the Eclipse WST server UI (not served by
 * Maven Central): a section of the server editor. Only the members the agent's Eclipse plug-in calls.
 */
package org.eclipse.wst.server.ui.editor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.wst.server.core.IServerWorkingCopy;

public abstract class ServerEditorSection {

  /** The server being edited, from the editor input. */
  public IServerWorkingCopy server;

  private FormToolkit toolkit;

  public void init(IEditorSite site, IEditorInput input) {
    server = input.getAdapter(IServerWorkingCopy.class);
  }

  public void createSection(Composite parent) {
  }

  public void dispose() {
    if (toolkit != null) {
      toolkit.dispose();
      toolkit = null;
    }
  }

  protected FormToolkit getFormToolkit(Display display) {
    if (toolkit == null) {
      toolkit = new FormToolkit(display);
    }
    return toolkit;
  }
}
