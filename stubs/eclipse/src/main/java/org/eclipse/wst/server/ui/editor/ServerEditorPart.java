/*
 * Stand-in for org.eclipse.wst.server.ui.editor.ServerEditorPart of the Eclipse WST server UI (not served by
 * Maven Central): a page of the server editor. Only the members the agent's Eclipse plug-in calls.
 */
package org.eclipse.wst.server.ui.editor;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.wst.server.core.IServerWorkingCopy;

public abstract class ServerEditorPart extends EditorPart {

  /**
   * The server being edited, from the editor input.
   */
  public IServerWorkingCopy getServer() {
    IEditorInput input = getEditorInput();
    return input == null ? null : input.getAdapter(IServerWorkingCopy.class);
  }
}
