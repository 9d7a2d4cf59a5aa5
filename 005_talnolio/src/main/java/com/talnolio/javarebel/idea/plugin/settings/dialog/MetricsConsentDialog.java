package com.talnolio.javarebel.idea.plugin.settings.dialog;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.Nullable;

/**
 * Asks whether usage statistics may include personal data (OK) or stay anonymous (Cancel).
 */
public class MetricsConsentDialog extends DialogWrapper {

  public MetricsConsentDialog(@Nullable Project project) {
    super(project);
    setTitle("Usage statistics");
    // OK allows personal data, and Cancel keeps the statistics anonymous. Callers read the answer
    // from the exit code.
    setOKButtonText("Allow");
    setCancelButtonText("Keep anonymous");
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    return new JLabel("<html>May the plug-in include your e-mail and license details with the usage statistics it sends?<br>"
        + "You can change this later in the plug-in's Advanced settings.</html>");
  }
}
