/*
 * Creates the embedded JRebel and XRebel clients once, from agent paths supplied by
 * EmbeddedAgents, and exposes them through an application-level IntelliJ service that getInstance
 * looks up.
 */
package com.talnolio.javarebel.idea.plugin.activation;

import com.intellij.openapi.application.ApplicationManager;
import com.talnolio.javarebel.idea.plugin.EmbeddedAgents;

import java.io.File;

import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.XRebel;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelIntegration {

  private static final Log log = Log.getInstance(JRebelIntegration.class);

  private volatile JRebel griffinJRebel;

  private XRebel xrebel;

  public JRebelIntegration() {
    // Any failure is only logged, so either getter may return null; if the XRebel step throws,
    // griffinJRebel is already set while xrebel stays null.
    try {
      griffinJRebel = new JRebel(new File(EmbeddedAgents.getGriffinAgentPath()));
      xrebel = new XRebel(EmbeddedAgents.getXRebelAgentPath());
    } catch (Exception e) {
      log.error(e);
    }
  }

  public static JRebelIntegration getInstance() {
    return ApplicationManager.getApplication().getService(JRebelIntegration.class);
  }

  public JRebel getGriffinJRebel() {
    return griffinJRebel;
  }

  public XRebel getXRebel() {
    return xrebel;
  }
}
