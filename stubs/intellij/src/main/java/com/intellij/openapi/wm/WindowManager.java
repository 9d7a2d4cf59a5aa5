// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import javax.swing.JFrame;

/** The stand-in host opens no frames. */
public class WindowManager {
    private static final WindowManager INSTANCE = new WindowManager();
    public static WindowManager getInstance() { return INSTANCE; }
    public JFrame getFrame(Project project) { return null; }
    public JFrame findVisibleFrame() { return null; }
    public IdeFrame[] getAllProjectFrames() { return new IdeFrame[0]; }
    public Window getMostRecentFocusedWindow() { return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(); }
}
