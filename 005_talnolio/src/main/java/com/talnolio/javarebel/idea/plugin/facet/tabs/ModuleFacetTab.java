package com.talnolio.javarebel.idea.plugin.facet.tabs;

import com.intellij.facet.Facet;
import com.intellij.facet.ui.FacetEditorContext;
import com.intellij.facet.ui.FacetEditorTab;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.TabbedPaneWrapper;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.SystemColor;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ModuleFacetTab extends FacetEditorTab {

  private static final Log log = Log.getInstance(ModuleFacetTab.class);

  public JCheckBox enableRebelCheckBox;
  private JPanel rootPane;
  private JPanel subPanel;
  private JPanel subpanelWrapper;
  private Module module;
  private Disposable myUIDisposable;
  private TabbedPaneWrapper tabbedPaneWrapper;
  private AbstractSubTab myCurrentTab;
  private List<AbstractSubTab> myTabs;


  public ModuleFacetTab(FacetEditorContext editorContext) {
    $$$setupUI$$$();
    JRebelFacet facet = (JRebelFacet) editorContext.getFacet();
    module = editorContext.getModule();
    boolean rebelEnabled = new IntellijIdeModule(module).isJRebelEnabled();
    enableRebelCheckBox.setSelected(rebelEnabled);
    myUIDisposable = Disposer.newDisposable();
    tabbedPaneWrapper = new TabbedPaneWrapper(myUIDisposable);
    tabbedPaneWrapper.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
    ModuleDataDto dto = new ModuleDataDto(
        module, (JRebelFacetConfiguration) facet.getConfiguration(), new IntellijIdeModule(module));
    myTabs = Arrays.asList(
        new GeneralSubTab(new GeneralSubTabModel(dto, rebelEnabled)),
        new RemoteServersSubTab(dto, rebelEnabled));
    subpanelWrapper = new JPanel(new CardLayout());
    for (AbstractSubTab tab : myTabs) {
      subpanelWrapper.add(ScrollPaneFactory.createScrollPane(tab.getComponent()), tab.getTitle());
      JPanel fakePanel = new JPanel();
      Dimension dimension = new Dimension(0, 0);
      fakePanel.setPreferredSize(dimension);
      tabbedPaneWrapper.addTab(tab.getTitle(), fakePanel);
    }
    tabbedPaneWrapper.addChangeListener(e -> onTabChanged());
    subPanel.add(tabbedPaneWrapper.getComponent(), BorderLayout.NORTH);
    subPanel.add(subpanelWrapper, BorderLayout.CENTER);
    refreshVisuals();
    enableRebelCheckBox.addActionListener(e -> refreshVisuals());
  }

  private void onTabChanged() {
    int selectedIndex = tabbedPaneWrapper.getSelectedIndex();
    if (0 <= selectedIndex && selectedIndex < myTabs.size()) {
      myCurrentTab = myTabs.get(selectedIndex);
    }
    ((CardLayout) subpanelWrapper.getLayout()).show(subpanelWrapper, myCurrentTab.getTitle());
  }

  private void refreshVisuals() {
    enableRebelCheckBox.setEnabled(isJRebelEnablementAllowed());
    for (AbstractSubTab tab : myTabs) {
      tab.refreshVisuals(enableRebelCheckBox.isEnabled() && enableRebelCheckBox.isSelected());
    }
  }

  private boolean isJRebelEnablementAllowed() {
    return new RebelXmlUtils(module).isRebelXmlAllowed() || isJRebelEnabled();
  }

  private boolean isJRebelEnabled() {
    return new IntellijIdeModule(module).isJRebelEnabled();
  }

  @Nls
  public String getDisplayName() {
    return "General";
  }

  @NotNull
  @Override
  public JComponent createComponent() {
    return rootPane;
  }

  @Override
  public boolean isModified() {
    boolean result = isJRebelEnabled() != enableRebelCheckBox.isSelected();
    for (AbstractSubTab tab : myTabs) {
      result = result || tab.isModified();
    }
    return result;
  }

  @Override
  public void apply() throws ConfigurationException {
    for (AbstractSubTab tab : myTabs) {
      tab.validate();
    }
  }

  @Override
  public void disposeUIResources() {
    myUIDisposable.dispose();
    for (AbstractSubTab tab : myTabs) {
      tab.disposeUIResources();
    }
  }

  @Override
  public void reset() {
    for (AbstractSubTab tab : myTabs) {
      tab.reset(enableRebelCheckBox.isEnabled() && enableRebelCheckBox.isSelected());
    }
  }

  @Override
  public void onFacetInitialized(@NotNull Facet facet) {
    try {
      for (AbstractSubTab tab : myTabs) {
        tab.apply(enableRebelCheckBox.isSelected());
      }
    } catch (ConfigurationException ex) {
      log.error("Cannot save facet settings after facet commit", ex);
    }
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    rootPane = new JPanel();
    rootPane.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPane.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    panel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, SystemColor.activeCaptionBorder));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final JLabel label1 = new JLabel();
    label1.setText("JRebel Configuration");
    panel2.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JSeparator separator1 = new JSeparator();
    panel2.add(separator1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new BorderLayout(0, 0));
    panel1.add(panel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(484, 24), null, 0, false));
    panel3.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(6, 0, 16, 0), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    enableRebelCheckBox = new JCheckBox();
    enableRebelCheckBox.setText("Enable JRebel");
    panel3.add(enableRebelCheckBox, BorderLayout.CENTER);
    final Spacer spacer1 = new Spacer();
    rootPane.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    subPanel = new JPanel();
    subPanel.setLayout(new BorderLayout(0, 0));
    rootPane.add(subPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return rootPane;
  }
}
