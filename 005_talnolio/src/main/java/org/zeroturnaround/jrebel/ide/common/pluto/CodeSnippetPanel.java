package org.zeroturnaround.jrebel.ide.common.pluto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** A command or link to copy: the text in a monospaced field and a "Copy" button. */
public class CodeSnippetPanel extends JPanel {

  /**
   * The field is read-only so the shown text always matches the code that Copy puts on the
   * clipboard.
   */
  public CodeSnippetPanel(String code, boolean darkTheme) {
    super(new BorderLayout(5, 0));
    JTextField field = new JTextField(code);
    field.setEditable(false);
    // Keeps the look-and-feel's font size and switches only the family to monospaced.
    field.setFont(new Font(Font.MONOSPACED, Font.PLAIN, field.getFont().getSize()));
    field.setBackground(darkTheme ? new Color(0x2b2b2b) : new Color(0xf2f2f2));
    field.setForeground(darkTheme ? new Color(0xa9b7c6) : Color.BLACK);
    field.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
    add(field, BorderLayout.CENTER);
    JButton copy = new JButton("Copy");
    // Copies the constructor's string, not the field's text; a null owner means no notice when the
    // clipboard is taken over.
    copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(code), null));
    add(copy, BorderLayout.EAST);
  }
}
