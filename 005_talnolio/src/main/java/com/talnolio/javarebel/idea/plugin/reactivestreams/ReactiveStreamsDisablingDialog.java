/*
 * Asks the user, in a dialog attached to a parent component, whether to turn off the reactive
 * streams debugger feature for the current project. The OK and Cancel buttons are relabelled, the
 * body is a single label and the footer holds a help link. ReactiveStreamsUtil reads the answer
 * through showAndGet().
 */
package com.talnolio.javarebel.idea.plugin.reactivestreams;

import com.intellij.openapi.ui.DialogWrapper;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;

public class ReactiveStreamsDisablingDialog extends DialogWrapper {

  public ReactiveStreamsDisablingDialog(@NotNull Component parentComponent) {
    // The parent is checked while the superclass arguments are evaluated; a null parent throws
    // IllegalArgumentException.
    super(checkParent(parentComponent), false);
    setOKButtonText("Disable feature");
    setCancelButtonText("Not now");
    setTitle("JRebel: disable Reactive Streams debugger feature?");
    setResizable(false);
    getWindow().setIconImage(RebelImage.PYRAMID_JR.getImage());
    // init() comes last so that the button texts, title and icon are already set when the dialog
    // builds its panels.
    super.init();
  }

  private static Component checkParent(Component parentComponent) {
    if (parentComponent == null) {
      $$$reportNull$$$0(0);
    }

    return parentComponent;
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    JPanel dialogPanel = new JPanel(new BorderLayout());
    JLabel label = new JLabel(getDialogBodyText());
    dialogPanel.add(label, BorderLayout.WEST);
    // The empty border is 5 pixels at the top, 0 on the left, 15 at the bottom and 10 on the
    // right.
    dialogPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 15, 10));
    return dialogPanel;
  }

  @NotNull
  private String getDialogBodyText() {
    return "JRebel works better with IntelliJ Reactive Streams Debugger disabled. "
        + "Would you like to disable this feature in the current project?";
  }

  @Nullable
  @Override
  protected JPanel createSouthAdditionalPanel() {

    JPanel footer = new JPanel(new BorderLayout());
    String url = "https://www.jetbrains.com/help/idea/reactor.html";
    footer.add(new JHyperLabel("More information", url), BorderLayout.WEST);
    return footer;
  }

  private static void $$$reportNull$$$0(int index) {
    String format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
    java.lang.RuntimeException exception;
    exception = new IllegalArgumentException(String.format(format, "parent", "com/talnolio/javarebel/idea/plugin/reactivestreams/ReactiveStreamsDisablingDialog", "<init>"));
    throw exception;
  }
}
