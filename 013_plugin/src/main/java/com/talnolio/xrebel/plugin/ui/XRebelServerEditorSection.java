/*
 * Server editor section with a checkbox bound to the "xrebel.isEnabled" attribute of the server's
 * launch configuration, plus a link that opens the XRebel home directory. Toggling the checkbox
 * saves that attribute at once through a working copy. From init until dispose the section listens
 * to the launch manager, and when a saved configuration with this server's "server-id" changes, it
 * reloads the checkbox on the UI thread. CoreExceptions from the launch API are rethrown as
 * RuntimeException.
 */
package com.talnolio.xrebel.plugin.ui;

import com.talnolio.eclipse.launcher.plugin.XRebelMetadata;
import com.talnolio.xrebel.plugin.XRebelPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationListener;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.ui.editor.ServerEditorPart;
import org.eclipse.wst.server.ui.editor.ServerEditorSection;

public class XRebelServerEditorSection extends ServerEditorSection implements ILaunchConfigurationListener {

  private Section section;
  private Button xrebelEnabled;
  private Hyperlink logLink;
  private IEditorSite site;

  @Override
  public void init(IEditorSite site, IEditorInput input) {
    super.init(site, input);
    this.site = site;
    // This registration is matched by the removal in dispose; without that, the launch manager
    // would keep notifying a section whose widgets are gone.
    XRebelPlugin.getLaunchManager().addLaunchConfigurationListener(this);
  }
  
  @Override
  public void dispose() {
    XRebelPlugin.getLaunchManager().removeLaunchConfigurationListener(this);
    super.dispose();
  }
  
  @Override
  public void createSection(Composite parent) {
    super.createSection(parent);
    // If the server has no launch configuration, no widgets are built and xrebelEnabled stays
    // null, which updateXrebelCheckbox checks for.
    if (getLaunchConfiguration() == null) return;

    FormToolkit formToolkit = super.getFormToolkit(parent.getDisplay());
    section = formToolkit.createSection(parent, 330);

    section.setText("XRebel Integration");
    
    section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
    
    Composite composite = formToolkit.createComposite(section);
    GridLayout gridLayout = new GridLayout();
    composite.setLayout(gridLayout);
    
    GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
    composite.setLayoutData(gd);

    xrebelEnabled = formToolkit.createButton(composite, "Enable XRebel agent", SWT.CHECK);
    try {
      // A configuration without the attribute shows the box unchecked.
      xrebelEnabled.setSelection(getLaunchConfiguration().getAttribute("xrebel.isEnabled", false));
    } catch (CoreException e) {
      throw new RuntimeException(e);
    }
    xrebelEnabled.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Each click is saved straight to the launch configuration; the editor is not marked
        // dirty.
        updateXRebelConf(((Button) e.getSource()).getSelection());
      }
    });
    
    logLink = formToolkit.createHyperlink(composite, "Open XRebel log file location", SWT.NONE);
    logLink.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        // Hands the absolute path of XRebelMetadata.getHome to the operating system's default
        // program.
        Program.launch(XRebelMetadata.getHome().getAbsolutePath());
      }
    });
    formToolkit.paintBordersFor(composite);
    section.setClient(composite);
  }

  protected void updateXRebelConf(boolean enabled) {
    try {
      // The configuration is fetched again on every toggle, and changes go through a working copy
      // because only a working copy can be edited and saved.
      ILaunchConfigurationWorkingCopy workingConf = getLaunchConfiguration().getWorkingCopy();
      workingConf.setAttribute("xrebel.isEnabled", enabled);
      workingConf.doSave();
    } catch (CoreException e1) {
      throw new RuntimeException(e1);
    }
  }

  private IServer getServer() {
    // This assumes the editor part hosting the section is a ServerEditorPart.
    ServerEditorPart part = (ServerEditorPart) site.getPart();
    IServer server = (IServer) part.getServer();
    return server;
  }

  private ILaunchConfiguration getLaunchConfiguration() {
    try {
      // true asks the server to create its launch configuration if it lacks one; null passes no
      // progress monitor.
      return getServer().getLaunchConfiguration(true, null);
    } catch (CoreException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void launchConfigurationAdded(final ILaunchConfiguration configuration) {}
  
  @Override
  public void launchConfigurationChanged(final ILaunchConfiguration conf) {
    // Unsaved working copies are skipped, so the checkbox only follows saved states.
    if (conf.isWorkingCopy()) return;
    
    try {
      // Only changes to the configuration of the server shown in this editor reach the checkbox.
      if (conf.getAttribute("server-id", "").equals(getServer().getId())) {
        updateXrebelCheckbox(conf);
      }
    } catch (CoreException e) {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  public void launchConfigurationRemoved(final ILaunchConfiguration configuration) {}

  private void updateXrebelCheckbox(final ILaunchConfiguration conf) {
    // The listener event may arrive off the UI thread, but SWT widgets may only be touched on it,
    // so the update is handed to WorkbenchHelper.runInUiThread.
    WorkbenchHelper.runInUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          // This guards against a section that was never built and against widgets disposed before
          // the queued update runs.
          if (xrebelEnabled != null && !xrebelEnabled.isDisposed()) {
            xrebelEnabled.setSelection(conf.getAttribute("xrebel.isEnabled", false));
          }
        } catch (CoreException e) {
          throw new RuntimeException(e);
        }        
      }
    });
  }
  
}
