/*
 * Command handler that shows the welcome content through WelcomeManager.show each time the command
 * runs, returning null as it has no result.
 */
package com.talnolio.xrebel.plugin.ui;

import com.talnolio.xrebel.plugin.ui.welcome.WelcomeManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class HelpMenuHandler extends AbstractHandler {
  
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    WelcomeManager.show();
    return null;
  }
}
