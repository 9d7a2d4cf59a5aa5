package com.talnolio.xrebel.plugin.ui;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;
import com.talnolio.xrebel.plugin.XRebelPlugin;
import com.talnolio.xrebel.plugin.enablement.ConfigurationUpdater;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.SWTFactory;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.EnvironmentTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaArgumentsTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Launch tab with a single checkbox that controls the xrebel.isEnabled attribute.
 */
public class XRebelTab extends AbstractLaunchConfigurationTab {

  private static final Logger log = LoggerFactory.getInstance(XRebelTab.class);

  protected Button xrCheckbox;
  
  /**
   * Flag that holds the request to update all the Environment and JavaArguments tabs.
   * It is set when the checkbox changed, the configuration was updated or the configuration was initialized.
   * It is reset to false when tabs are updated.
   */
  private AtomicBoolean updateDialogs = new AtomicBoolean(false);
 
  /**
   * The image is created once for the class and is shared by every tab instance.
   */
  private static final Image tabIcon = AbstractUIPlugin.imageDescriptorFromPlugin(
      "com.talnolio.xrebel.plugin", "img/XR_E_icon_light.png").createImage();

  public void createControl(Composite parent) {
    Composite comp = new Composite(parent, SWT.NONE);
    comp.setLayout(new GridLayout(1, true));
    comp.setFont(parent.getFont());
    super.setControl(comp);
    createLaunchRebelComponent(comp);
  }

  private void createLaunchRebelComponent(Composite comp) {
    Group group = SWTFactory.createGroup(comp, "", 1, 1, GridData.FILL_HORIZONTAL);
    xrCheckbox = createCheckButton(group, "Enable XRebel agent");
    xrCheckbox.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    xrCheckbox.setFont(comp.getFont());
    xrCheckbox.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        rebelCheckboxChanged();
      }
    });
  }

  protected void rebelCheckboxChanged() {
    updateLaunchConfigurationDialog();
    // Marks the tab dirty so the dialog calls performApply.
    setDirty(true);
    
    updateDialogs.set(true);
  }

  public void setDefaults(ILaunchConfigurationWorkingCopy config) {
    // Nothing here to do...
  }

  public void initializeFrom(ILaunchConfiguration configuration) {
    // make sure that XRebel tab is next to the JRebel tab if it exists 
    RebelTabArranger.arrange(getControl());

    try {
      xrCheckbox.setSelection(configuration.getAttribute("xrebel.isEnabled", false));
    } catch (CoreException e) {
      log.error("Failed to update checkbox value", e);
    }
    // Loading values from the configuration is not a user change, so the tab starts clean.
    setDirty(false);
    
    // request a refresh of the dialog tabs on the next apply
    updateDialogs.set(true);
  }

  public void performApply(ILaunchConfigurationWorkingCopy config) {
    // When the agent is not installed, the attribute and the other tabs are left unchanged.
    if (!XRebelPlugin.getDefault().isInstalled()) return;
    
    boolean updated = ConfigurationUpdater.applyIfNeeded(config);
    // in case the real configuration was modified the model (i.e. working copy values) are changed  
    if (updated) {
      updateDialogs.set(true);
    }
    
    if (updateDialogs.getAndSet(false)) { // if changed or requested to update then flag was reset here. see getAndSet
      refreshDialogTabs(config);
    }
    try {
      final boolean isChecked = xrCheckbox.getSelection();
      // only set value if it has really changed
      if (config.getAttribute("xrebel.isEnabled", false) != isChecked) {
        config.setAttribute("xrebel.isEnabled", isChecked);
      }
    } catch (CoreException e) {
      log.error("Failed to update configuration", e);
    }
  }
  
  /**
   * Re-initializes the Java arguments and environment tabs of the dialog from the given configuration.
   * @param config current configuration
   */
  protected void refreshDialogTabs(ILaunchConfigurationWorkingCopy config) {
    ILaunchConfigurationDialog dialog = getLaunchConfigurationDialog();
    if (dialog != null) {
      ILaunchConfigurationTab[] tabs = dialog.getTabs();
      if (tabs != null) {
        // Only the Java arguments and environment tabs are refreshed, since they show values that
        // the updater may change.
        for (int i = 0; i < tabs.length; i++) {
          ILaunchConfigurationTab tab = tabs[i];
          if (tab instanceof JavaArgumentsTab || tab instanceof EnvironmentTab) {
            // The dialog is detached while the tab is re-initialized, so it does not react to
            // changes made during the reload.
            tab.setLaunchConfigurationDialog(null);
            // The tab is first loaded from the saved original and then from the working copy, so
            // its working-copy values are set on top of a fresh base.
            tab.initializeFrom(config.getOriginal());
            tab.initializeFrom(config);
            tab.setLaunchConfigurationDialog(dialog);
          }
        }
      }
    }
  }

  public String getName() {
    return "XRebel";
  }

  public Image getImage() {
    return tabIcon;
  }

}
