/*
 * Lets the user fill in a support ticket and sends it in the background. openDialog shows
 * SupportDialog on the UI thread and waits for it. When the user presses Send and the form allows
 * sending, the form data goes to sendSupportFormData. That method stores the comment and email,
 * then runs a cancellable background task in which SupportDataSender packs and sends the data,
 * reporting each stage to the progress indicator. IntellijSupportInfoProvider gives the form the
 * IDE log locations and a hint on changing the log level.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.SystemInfo;
import com.talnolio.javarebel.idea.plugin.settings.AdvancedConfigurable;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.io.File;
import java.nio.file.Paths;

import javax.swing.Action;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.SupportDialogOnboardingNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;
import org.zeroturnaround.jrebel.ide.common.support.SupportForm;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormData;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormInfoProvider;

public class SupportAction extends AnAction {

  private static final Log log = Log.getInstance(SupportAction.class);

  public static void sendSupportFormData(@Nullable final SupportFormData data) {
    if (data != null) {
      // The comment and email are stored before sending. The stored comment is cleared only at the
      // COMPLETED stage, so it stays stored after an error or a cancel.
      SupportFormInfoProvider.storeComment(data.getComment());
      SupportFormInfoProvider.storeEmail(data.getEmail());

      // The null project means the task isn't tied to any project, and true lets the user cancel
      // it.
      ProgressManager.getInstance().run(new Task.Backgroundable(null, "Submit a Support Ticket to JRebel team", true) {

        private volatile SupportDataSender sender;

        @Override
        public void run(@NotNull final ProgressIndicator progressIndicator) {
          // Determinate mode is needed so the fractions set for each stage show as progress.
          progressIndicator.setIndeterminate(false);

          // The sender receives the indicator's isCanceled check as its cancel source.
          sender = new SupportDataSender(
              progressIndicator::isCanceled,
              data,
              new SupportDataSender.StageListener() {
                @Override
                public void onStageChanged(@NotNull final SupportDataSender supportDataSender, @NotNull final SupportDataSender.Stage stage, @Nullable final String note) {
                  // Stages map to fixed progress points: INIT is 0.1, PACK is 0.2 and SEND is
                  // 0.75. Each end state, COMPLETED, ERROR or CANCELED, sets 1.0.
                  switch (stage) {
                    case INIT:
                      progressIndicator.setText("Starting");
                      progressIndicator.setFraction(0.1);
                      break;
                    case PACK:
                      progressIndicator.setText("Packing");
                      progressIndicator.setFraction(0.2);
                      break;
                    case SEND:
                      progressIndicator.setText("Sending");
                      progressIndicator.setFraction(0.75);
                      break;
                    case COMPLETED:
                      progressIndicator.setText("Completed");
                      progressIndicator.setFraction(1.0);
                      SupportFormInfoProvider.storeComment(null);
                      break;
                    case ERROR:
                      progressIndicator.setText("Error");
                      progressIndicator.setFraction(1.0);
                      log.error(note);
                      break;
                    case CANCELED:
                      progressIndicator.setText("Canceled");
                      progressIndicator.setFraction(1.0);
                      break;
                    default:
                      throw new IllegalStateException("Unexpected stage " + stage);
                  }
                }
              },
              SupportDataSender.IDE.INTELLIJ);
          // Sending runs synchronously inside the background task; any exception is logged and
          // shown to the user once as an IDE error notification.
          try {
            sender.syncPackAndSend();
          } catch (Exception ex) {
            log.error("Unexpected exception during report sending", ex);
            UserNotifications
                .getInstance()
                .startNotification(Repeat.ONCE, Area.IDE, Level.ERROR)
                .setMessage(new HtmlMessageProducer("Submit a Support Ticket", "Unexpected exception detected"))
                .send();
          }
        }
      });
    }
  }

  public static void openDialog(@Nullable final Project p) {
    // Runs the dialog on the UI thread under the caller's current modality state, and blocks the
    // caller until it closes and the data is handed off.
    ApplicationManager.getApplication().invokeAndWait(() -> {
      SupportDialog dialog = new SupportDialog(p);
      // showAndGet is true only when the dialog closed through OK, which doOKAction allows only
      // once the form can send.
      if (dialog.showAndGet()) {
        sendSupportFormData(dialog.getData());
      }
    }, ModalityState.current());
  }

  public void actionPerformed(AnActionEvent e) {
    openDialog(e.getProject());
  }

  /**
   * Wraps the shared SupportForm in an IDE dialog whose OK button reads Send.
   */
  private static class SupportDialog extends DialogWrapper {

    private final SupportFormInfoProvider infoProvider;
    @Nullable
    private volatile SupportForm theForm;
    @Nullable
    private final Project project;

    SupportDialog(@Nullable Project project) {
      super(project);
      this.project = project;

      // Input validation waits 1000 ms after a change.
      setValidationDelay(1000);
      // infoProvider must be set before init, because DialogWrapper.init calls createCenterPanel,
      // which passes it to the form.
      infoProvider = new IntellijSupportInfoProvider();
      init();
      setTitle("Submit a Support Ticket");
      setOKButtonText("Send");
      getWindow().setIconImage(RebelImage.PYRAMID_JR.getImage());
      SupportDialogOnboardingNotifier.recordSupportDialogOpened();
    }

    @Nullable
    public SupportFormData getData() {
      // Returns null if the center panel was never built.
      SupportFormData result = null;
      if (theForm != null) {
        result = theForm.getData();
      }
      return result;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
      // The form is created once and reused if createCenterPanel runs again.
      if (theForm == null) {
        theForm = new SupportForm(infoProvider, new SupportForm.FormValueChangeListener() {

          @Override
          public void closeWindowWithCancel() {
            // The form can close the dialog as a cancel, so showAndGet returns false and nothing
            // is sent.
            doCancelAction();
          }

          @Override
          public void openAdvancedSettings() {
            ShowSettingsUtil.getInstance().showSettingsDialog(project, AdvancedConfigurable.class);
          }
        });
      }
      return theForm;
    }

    @Override
    protected void doOKAction() {
      // Pressing Send with data the form can't send leaves the dialog open and hands over to the
      // form's invalid-OK handling.
      if (theForm.canSend()) {
        super.doOKAction();
      } else {
        theForm.triggerInvalidOkPressed();
      }
    }

    @NotNull
    @Override
    protected Action[] createActions() {
      // On macOS Cancel comes before Send; elsewhere Send comes first.
      if (SystemInfo.isMac) {
        return new Action[]{getCancelAction(), getOKAction()};
      } else {
        return new Action[]{getOKAction(), getCancelAction()};
      }
    }
  }

  private static class IntellijSupportInfoProvider extends SupportFormInfoProvider {
    @NotNull
    @Override
    public String getTooltipHowToChangeLogLevel() {
      return "You can change the JRebel agent log level from Preferences > JRebel > Advanced.";
    }

    @NotNull
    @Override
    public File getIdeLogFile() {
      // The IDE log is idea.log inside the log directory given by PathManager.
      return Paths.get(PathManager.getLogPath()).resolve("idea.log").toFile();
    }

    @Nullable
    @Override
    protected String getIdeDebuggerLogName() {
      return "jrebel-intellij-debugger.log";
    }
  }
}
