// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import javax.swing.Icon;
import javax.swing.UIManager;

/** The stand-in host asks no questions: a yes/no dialog answers {@link #getTestAnswer()} (NO unless a host sets it). */
public class Messages {
    public static final int OK = 0;
    public static final int YES = 0;
    public static final int NO = 1;
    public static final int CANCEL = 2;
    private static volatile int testAnswer = NO;

    public static Icon getWarningIcon() { return UIManager.getIcon("OptionPane.warningIcon"); }
    public static Icon getQuestionIcon() { return UIManager.getIcon("OptionPane.questionIcon"); }
    public static Icon getInformationIcon() { return UIManager.getIcon("OptionPane.informationIcon"); }
    public static Icon getErrorIcon() { return UIManager.getIcon("OptionPane.errorIcon"); }

    public static int showYesNoDialog(Project project, String message, String title, Icon icon) { return testAnswer; }
    public static int showYesNoDialog(String message, String title, Icon icon) { return testAnswer; }

    public static int getTestAnswer() { return testAnswer; }
    public static void setTestAnswer(int answer) { testAnswer = answer; }
}
