/*
 * Lets a user pick a single file through the IDE's file chooser dialog and writes that file's
 * canonical path into a text field. The public overloads build a callback and pass it to
 * invokeDialog. invokeDialog opens the dialog, attached to a parent component when one is given.
 * The callback then fills the field and notifies an optional listener, or falls back to a default
 * text when the selection is empty. Descriptors that allow multiple selection are rejected before
 * any dialog is created.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.PathChooserDialog;
import com.intellij.openapi.fileChooser.ex.FileChooserDialogImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelFileChooser {
  public static final Log log = Log.getInstance(JRebelFileChooser.class);

  /**
   * Use this chooser when you expect single file as the result
   */
  public static void chooseFile(
    @NotNull final FileChooserDescriptor descriptor,
    @NotNull final JTextField field,
    @Nullable final ActionListener onSuccess,
    @Nullable final Component parent,
    @Nullable final VirtualFile fileToSelect) {

    // Passes null for both the default value and the project, so an empty selection leaves the
    // field's text unchanged and the dialog is not tied to any project.
    chooseFile(descriptor, field, null, onSuccess, parent, null, fileToSelect);
  }

  public static void chooseFile(
    @NotNull final FileChooserDescriptor descriptor,
    @NotNull final JTextField field,
    @Nullable final String defaultValue,
    @Nullable final ActionListener onSuccess,
    @Nullable final Component parent,
    @Nullable final Project project,
    @Nullable final VirtualFile fileToSelect) {
    // The callback only ever reads the first chosen file, so multi-select descriptors are refused
    // with IllegalArgumentException before a dialog opens.
    boolean isMultiple = descriptor.isChooseMultiple();
    if (isMultiple) {
      throw new IllegalArgumentException("This filechooser does not allow to choose multiple files");
    }

    Consumer<List<VirtualFile>> callback = new Consumer<List<VirtualFile>>() {
      @Override
      public void consume(List<VirtualFile> files) {
        log.debug("Consuming " + files);
        // For a one-file descriptor the first element is the whole selection. The listener fires
        // only after the field has been updated, with the field as the event source and a null
        // command string.
        if (!files.isEmpty()) {
          field.setText(files.get(0).getCanonicalPath());
          if (onSuccess != null) {
            log.debug("Calling actionListener");
            onSuccess.actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, null));
          }
        }
        else if (defaultValue != null) {
          log.debug("set fallback: '" + defaultValue + "'");
          field.setText(defaultValue);
        }
      }

    };

    invokeDialog(descriptor, project, parent, fileToSelect, callback);
  }

  private static void invokeDialog(
    @NotNull final FileChooserDescriptor descriptor,
    @Nullable final Project project,
    @Nullable final Component parent,
    @Nullable final VirtualFile toSelect,
    @NotNull final Consumer<List<VirtualFile>> callback
    ) {

    PathChooserDialog chooser;
    log.debug("Parent component " + parent);
    // With a parent, the dialog is created relative to that component; otherwise only the project,
    // which may be null, is passed.
    if (parent != null) {
      log.debug("new FileChooserDialogImpl(descriptor, parent, project); selected");
      chooser = new FileChooserDialogImpl(descriptor, parent, project);
    }
    else {
      log.debug("new FileChooserDialogImpl(descriptor, project); selected");
      chooser = new FileChooserDialogImpl(descriptor, project);
    }

    // toSelect is handed to the dialog as the preselected file, and the chosen files reach the
    // callback built by chooseFile.
    chooser.choose(toSelect, callback);
  }

}
