package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * The three buttons of the activation dialog.
 */
public class ActivationPanelButtonManager {

  /**
   * The component names tell the three buttons apart.
   */
  public final ActivationPanelButton primaryButton = new ActivationPanelButton("primary");
  public final ActivationPanelButton closeButton = new ActivationPanelButton("close");
  public final ActivationPanelButton secondaryButton = new ActivationPanelButton("secondary");
}
