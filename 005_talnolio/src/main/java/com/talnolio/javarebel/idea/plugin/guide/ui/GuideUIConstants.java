/*
 * Holds the shared colours, sizes, fonts, paddings, link targets and HTML texts used by the
 * setup-guide panels. Interface fields are implicitly public static final, so each value is
 * computed once, when the interface is first initialized. Scaled sizes and label-derived fonts
 * therefore reflect the UI settings in effect at that moment. Colours are JBColor pairs, which
 * lets the IDE choose the light or the dark value according to the current theme.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import com.intellij.ui.JBColor;
import com.intellij.util.ui.UIUtil;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

import org.zeroturnaround.common.util.HtmlUtils;

public interface GuideUIConstants {
    Color BACKGROUND = JBColor.background();
    Color BORDER = JBColor.border();
    /**
     * Each JBColor takes the light-theme value first and the dark-theme value second.
     */
    Color BUTTON_TEXT_COLOR = new JBColor(0xffffff, 0x5163);
    Color BUTTON_COLOR = new JBColor(0x5405ff, 0xcfff);
    Color BUTTON_HOVERED_COLOR = new JBColor(0x7637ff, 0xaad1);
    Color BUTTON_PRESSED_COLOR = new JBColor(0x3b00bf, 0x3cdeff);
    Color SECONDARY_BUTTON_TEXT_COLOR = new JBColor(0x1f1f25, 0xffffff);
    Color SECONDARY_BUTTON_BORDER_COLOR = new JBColor(0xdfdfe4, 0x51515c);
    Color SECONDARY_BUTTON_HOVERED_COLOR = new JBColor(0xf3f3f8, 0x3d3d45);
    Color SECONDARY_BUTTON_PRESSED_COLOR = new JBColor(0xe9e9ee, 0x1f1f25);
    Color BUTTON_DISABLED_TEXT_COLOR = new JBColor(0xb9b9c5, 0x5b5b67);
    Color BUTTON_DISABLED_COLOR = new JBColor(0xeeeef3, 0x1f1f25);
    Color SECONDARY_BUTTON_DISABLED_BORDER_COLOR = new JBColor(0xdfdfe4, 0x42424b);
    Color HOVERED_PANEL = new JBColor(0xf3f3f8, 0x393b40);
    Color SUCCESS_ICON_PANEL_BG = new JBColor(0xeef2ff, 0xf0f13);
    Color ERROR_TEXT_COLOR = new JBColor(0xbe111f, 0xeb6b72);
    Color ERROR_AREA_BG_COLOR = new JBColor(0xf8d6da, 0x46070c);
    Color ERROR_AREA_BORDER_COLOR = new JBColor(0xd11323, 0xd11323);
    /**
     * The info colours style the enabled-status panel in AutoCompileStepPanel, and the warning
     * colours below style its disabled-status panel.
     */
    Color INFO_TEXT_COLOR = new JBColor(0xd6309, 0xd2f3d1);
    Color INFO_AREA_BG_COLOR = new JBColor(0xd2f3d1, 0x73705);
    Color INFO_AREA_BORDER_COLOR = new JBColor(0xabe7aa, 0x16af10);
    Color WARNING_TEXT_COLOR = new JBColor(0xcc7000, 0xffaf48);
    Color WARNING_AREA_BG_COLOR = new JBColor(0xffefd9, 0x533000);
    Color WARNING_AREA_BORDER_COLOR = new JBColor(0xffe0bb, 0xf18400);
    /**
     * The dimensions are built through UiUtil.getDimensions from their unscaled width and height.
     */
    Dimension PREFERRED_STEP_HEADER_SIZE = UiUtil.getDimensions(300, 51);
    Dimension BUTTON_SIZE = UiUtil.getDimensions(97, 24);
    Dimension BUTTON_ARC_SIZE = UiUtil.getDimensions(8, 8);
    /**
     * Every size except _0_PX goes through UiUtil.getScaledSize, and each name gives the unscaled
     * pixel count. Zero needs no scaling.
     */
    int _0_PX = 0;
    int _5_PX = UiUtil.getScaledSize(5);
    int _10_PX = UiUtil.getScaledSize(10);
    int _15_PX = UiUtil.getScaledSize(15);
    int _16_PX = UiUtil.getScaledSize(16);
    int _20_PX = UiUtil.getScaledSize(20);
    int _22_PX = UiUtil.getScaledSize(22);
    int _30_PX = UiUtil.getScaledSize(30);
    /**
     * The title font is the normal label font re-derived as plain at the scaled _22_PX size. The
     * other fonts keep the label font's size and change at most the style.
     */
    Font GUIDE_TITLE_FONT = UIUtil.getLabelFont(UIUtil.FontSize.NORMAL).deriveFont(Font.PLAIN, _22_PX);
    Font STEP_HEADER_FONT = UIUtil.getLabelFont(UIUtil.FontSize.NORMAL);
    Font CONGRATULATIONS_FONT = UIUtil.getLabelFont(UIUtil.FontSize.NORMAL).deriveFont(Font.BOLD);
    Font INSTRUCTIONS_FONT = UIUtil.getLabelFont(UIUtil.FontSize.SMALL);
    Font BUTTON_FONT = UIUtil.getLabelFont(UIUtil.FontSize.SMALL).deriveFont(Font.BOLD);
    Font MORE_INFO_FONT = UIUtil.getLabelFont(UIUtil.FontSize.NORMAL);
    /**
     * Each empty border takes its insets as top, left, bottom, right. For example,
     * HEADER_LOGO_PADDING is 30 on top and 16 on the other three sides, before scaling.
     */
    Border HEADER_LOGO_PADDING = BorderFactory.createEmptyBorder(_30_PX, _16_PX, _16_PX, _16_PX);
    Border AFTER_ACTIVATION_TEXT_PADDING = BorderFactory.createEmptyBorder(0, _20_PX, _30_PX, _20_PX);
    /**
     * Despite its name, this padding is also used inside both autocompile status panels.
     */
    Border ERROR_PANEL_PADDING = BorderFactory.createEmptyBorder(_5_PX, _10_PX, _5_PX, _10_PX);
    Border STEP_PANEL_HEADER_PADDING = BorderFactory.createEmptyBorder(_10_PX, _16_PX, _10_PX, _16_PX);
    Border STEP_PANEL_CONTENT_PADDING = BorderFactory.createEmptyBorder(0, _16_PX, _10_PX, _16_PX);
    Border DONT_SHOW_LINK_PADDING = BorderFactory.createEmptyBorder(_20_PX, _16_PX, _20_PX, _16_PX);
    /**
     * HeaderPanel's help icon opens this target.
     */
    String SETUP_GUIDE_INFO_LINK = "https://manuals.jrebel.com/jrebel/ide/intellij.html";
    /**
     * These links come from GuideCommand, so the link targets in the instruction HTML are exactly
     * what GuideCommand.fromLink matches.
     */
    String OPEN_LICENSE_ACTIVATION_COMMAND = GuideCommand.OPEN_LICENSE_ACTIVATION.link();
    String OPEN_FREE_TRIAL_COMMAND = GuideCommand.OPEN_FREE_TRIAL.link();
    String PROJECT_CONFIGURATION_INTELLIJ_LINK = "https://www.jrebel.com/products/jrebel/quickstart/intellij?run=ide#project-configuration";
    String STARTUP_CONFIGURATION_INTELLIJ_LINK = "https://www.jrebel.com/products/jrebel/quickstart/intellij?run=ide#server-configuration";
    String AUTOCOMPILE_CONFIGURATION_INTELLIJ_LINK = "https://manuals.jrebel.com/jrebel/ide/intellij-automatic-compilation.html";
    String AFTER_ACTIVATION_TEXT = "<html><div>Awesome job installing JRebel!<br/>Let’s get you fully set up.</div></html>";
    /**
     * Both links are wrapped by HtmlUtils.link and then HtmlUtils.fat. The Mac variant below is
     * identical except for the trailing privacy-settings note.
     */
    String ACTIVATION_INSTRUCTIONS = "<div>Choose " + HtmlUtils.fat(HtmlUtils.link(OPEN_FREE_TRIAL_COMMAND, "Start a free trial")) + " or " + HtmlUtils.fat(HtmlUtils.link(OPEN_LICENSE_ACTIVATION_COMMAND, "Activate with license")) + " (Enter Team URL or License File) → click Activate.<br/></div>";
    String ACTIVATION_INSTRUCTIONS_MAC = "<div>Choose " + HtmlUtils.fat(HtmlUtils.link(OPEN_FREE_TRIAL_COMMAND, "Start a free trial")) + " or " + HtmlUtils.fat(HtmlUtils.link(OPEN_LICENSE_ACTIVATION_COMMAND, "Activate with license")) + " (Enter Team URL or License File) → click Activate.<br/><br/> Note: If blocked, System Settings → Privacy & Security → Allow Anyway</div>";
    /**
     * The text refers to the "Enable" label that AutoCompileStepPanel sets on its button, so the
     * two must stay in step. The Mac variant differs only in saying Preferences instead of
     * Settings.
     */
    String AUTOCOMPILE_INSTRUCTIONS = "<div>Click " + HtmlUtils.fat("\"Enable\"") + " button in this card.<br/><br/>Or do it manually in Settings:<br/><ul>" +
            "<li>Build, Execution, Deployment → Compiler → Enable checkbox " + HtmlUtils.fat("\"Build project automatically\"") + "</li><br/>" +
            "<li>Appearance & Behavior → System Settings → Enable checkbox " + HtmlUtils.fat("\"Save files if the IDE is idle for\"") + " (recommend setting: 10s)</li><br/>" +
            "<li>Advanced Settings → Enable checkbox " + HtmlUtils.fat("\"Allow auto-make to start even if developed application is currently running\"") + "</li>" +
            "</ul></div>";
    String AUTOCOMPILE_INSTRUCTIONS_MAC = "<div>Click " + HtmlUtils.fat("\"Enable\"") + " button in this card.<br/><br/>Or do it manually in Preferences:<br/><ul>" +
            "<li>Build, Execution, Deployment → Compiler → Enable checkbox " + HtmlUtils.fat("\"Build project automatically\"") + "</li><br/>" +
            "<li>Appearance & Behavior → System Settings → Enable checkbox " + HtmlUtils.fat("\"Save files if the IDE is idle for\"") + " (recommend setting: 10s)</li><br/>" +
            "<li>Advanced Settings → Enable checkbox " + HtmlUtils.fat("\"Allow auto-make to start even if developed application is currently running\"") + "</li>" +
            "</ul></div>";
    String SETUP_COMPLETE_LABEL_TEXT = "Setup Complete";
    /**
     * The texts wrapped in html tags are rendered as HTML by the Swing labels that show them. The
     * others are plain strings.
     */
    String THANK_YOU_TEXT = "<html><b>You're all set with JRebel!</b></html>";
    String SUCCESS_TEXT = "<html><div>To reconfigure or get help, go to Help → JRebel in your IDE.</div></html>";
    String BACK_TO_INSTRUCTIONS_TEXT = "Back to Instructions";
    String GET_SUPPORT_TEXT = "Get Support";
    String BUTTON_TEXT = "Mark as done";
    String DONT_SHOW_AGAIN_TEXT = "Don’t show the setup guide again";
}
