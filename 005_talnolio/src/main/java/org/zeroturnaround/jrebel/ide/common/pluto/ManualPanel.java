package org.zeroturnaround.jrebel.ide.common.pluto;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows a manual: one drop-down a question above a scroll pane with the numbered steps of the
 * chosen path. The customer adds its own blocks at the start and end of each choice's steps
 * ("section") and gives the values the steps are filled in with.
 */
public class ManualPanel extends JPanel {

  /** The panel that shows the manual. */
  public interface Customer {

    /** Before the blocks of a section are asked for. */
    void beforeSection();

    /** The path was chosen anew. */
    void saveCurrentPath();

    boolean isDarkTheme();

    /** A block before the section's steps, numbered itemNumber when not null; null adds nothing. */
    JComponent onStartOfSection(PlutoInfoContainer.Record record, int itemNumber);

    /** A block after the section's steps; nextItemNumber is the next free number. */
    JComponent onEndOfSection(PlutoInfoContainer.Record record, int nextItemNumber);

    Properties getPropertiesFormattedForOS(PlutoInfoContainer.Record record, String curOS);
  }

  private final int maxWidth;
  private final PlutoInfoContainer data;
  private final String osName;
  private final Customer customer;
  private final JPanel selectors = new JPanel();
  private final JPanel content = new JPanel();
  private final List<JComboBox<PlutoInfoContainer.Record>> boxes = new ArrayList<>();
  /**
   * True while selectPath rebuilds the boxes, so onChoice ignores calls made during the rebuild.
   */
  private boolean updating;

  public ManualPanel(int maxWidth, String header, PlutoInfoContainer data, String osName, Customer customer) {
    super(new BorderLayout(0, 10));
    this.maxWidth = maxWidth;
    this.data = data;
    this.osName = osName;
    this.customer = customer;
    JPanel top = new JPanel(new BorderLayout(0, 5));
    top.add(new JLabel(header), BorderLayout.NORTH);
    selectors.setLayout(new BoxLayout(selectors, BoxLayout.X_AXIS));
    top.add(selectors, BorderLayout.CENTER);
    add(top, BorderLayout.NORTH);
    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
    JScrollPane scroll = new JScrollPane(content);
    scroll.setBorder(null);
    add(scroll, BorderLayout.CENTER);
    // An empty path gives every level its first choice.
    selectPath(new String[0]);
  }

  /** Chooses the named records, level by level; a name that is missing or null takes the first choice. */
  public void selectPath(String[] path) {
    // This is reset in finally, so an exception cannot leave every later choice ignored.
    updating = true;
    try {
      selectors.removeAll();
      boxes.clear();
      List<PlutoInfoContainer.Record> choices = data.getChoices();
      // Adds one box per level until the selected choice has no children, so the last box always
      // holds a leaf.
      for (int level = 0; !choices.isEmpty(); level++) {
        JComboBox<PlutoInfoContainer.Record> box = new JComboBox<>(choices.toArray(new PlutoInfoContainer.Record[0]));
        // Levels past the end of the path get null; equals(null) is false, so the box keeps its
        // first item.
        String wanted = level < path.length ? path[level] : null;
        // There is no break: if two choices share a name, the last one wins.
        for (PlutoInfoContainer.Record record : choices) {
          if (record.getName().equals(wanted)) {
            box.setSelectedItem(record);
          }
        }
        // The loop variable is not effectively final, so the lambda needs this copy.
        int boxLevel = level;
        // The listener is added after the selection is set, so building the box does not trigger
        // onChoice.
        box.addActionListener(e -> onChoice(boxLevel));
        boxes.add(box);
        selectors.add(box);
        // choices is never empty here, so the box always has a selection; its children are the
        // next level.
        choices = ((PlutoInfoContainer.Record) box.getSelectedItem()).getChildren();
      }
    }
    finally {
      updating = false;
    }
    // Runs only after every box exists, because showSteps reads all of them.
    showSteps();
    selectors.revalidate();
  }

  public String[] getSelectedPath() {
    String[] path = new String[boxes.size()];
    for (int i = 0; i < path.length; i++) {
      path[i] = ((PlutoInfoContainer.Record) boxes.get(i).getSelectedItem()).getName();
    }
    return path;
  }

  private void onChoice(int level) {
    if (updating) {
      return;
    }
    String[] path = getSelectedPath();
    // Keeps the changed level and those above it; deeper levels fall back to their first choice.
    // Example: with path [A, B, C], a change at level 0 keeps [A'] only.
    String[] kept = new String[level + 1];
    System.arraycopy(path, 0, kept, 0, level + 1);
    selectPath(kept);
    // Called after the rebuild, so getSelectedPath already returns the new path.
    customer.saveCurrentPath();
  }

  private void showSteps() {
    content.removeAll();
    // Numbers run on across all sections. A start block and each plain step take a number; "$ "
    // commands and end blocks do not.
    int number = 1;
    for (JComboBox<PlutoInfoContainer.Record> box : boxes) {
      PlutoInfoContainer.Record record = (PlutoInfoContainer.Record) box.getSelectedItem();
      customer.beforeSection();
      number = addBlock(customer.onStartOfSection(record, number), number);
      // When no OS is given, the record's own name is passed as the OS.
      Properties properties = customer.getPropertiesFormattedForOS(record, osName != null ? osName : record.getName());
      for (String step : record.getSteps()) {
        // A "$ " step becomes a copyable command without its two-character prefix and takes no
        // number.
        if (step.startsWith("$ ")) {
          content.add(left(new CodeSnippetPanel(fill(step.substring(2), properties), customer.isDarkTheme())));
        } else {
          JLabel label = new JLabel("<html><b>" + number + ".</b> " + fill(step, properties) + "</html>");
          label.setBorder(BorderFactory.createEmptyBorder(8, 0, 4, 0));
          content.add(left(label));
          number++;
        }
      }
      // A choice with no steps gets no end block.
      if (!record.isFake()) {
        addBlock(customer.onEndOfSection(record, number), number);
      }
    }
    content.revalidate();
    content.repaint();
  }

  private int addBlock(JComponent block, int number) {
    if (block == null) {
      return number;
    }
    content.add(left(block));
    return number + 1;
  }

  private Component left(JComponent component) {
    component.setAlignmentX(Component.LEFT_ALIGNMENT);
    // Caps the width and fixes the height at the preferred height, so BoxLayout does not stretch
    // the block.
    component.setMaximumSize(new java.awt.Dimension(maxWidth, component.getPreferredSize().height));
    return component;
  }

  /**
   * Replaces every ${key} that the properties define; other placeholders stay as written. Example:
   * "java -javaagent:${agent}" with agent=/opt/jrebel/lib/jrebel.jar becomes "java
   * -javaagent:/opt/jrebel/lib/jrebel.jar".
   */
  static String fill(String step, Properties properties) {
    String result = step;
    for (String key : properties.stringPropertyNames()) {
      result = result.replace("${" + key + "}", properties.getProperty(key));
    }
    return result;
  }
}
