package org.zeroturnaround.jrebel.ide.common.pluto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A startup manual: a tree of choices, each level one question (Java version, environment, OS).
 * Text form, one entry a line, two spaces of indent a level: "* Name" is a choice under the last
 * choice one level up, "| text" is an instruction step of the choice above it ("| $ text" shows
 * text as a command to copy); ${key} in a step is filled in from the manual's properties.
 */
public class PlutoInfoContainer {

  /**
   * An unnamed record that is never shown; its children are the choices of the first question.
   */
  private final Record root = new Record("", null);

  public PlutoInfoContainer(String text) {
    // This is the path from root to the last choice: a choice at depth d sits at index d + 1.
    List<Record> stack = new ArrayList<>();
    stack.add(root);
    for (String line : text.split("\\R")) {
      String trimmed = line.trim();
      if (trimmed.isEmpty() || trimmed.startsWith("#")) {
        continue;
      }
      // Only leading spaces count, two per level, rounded down. Example: 3 spaces give depth 1.
      int depth = (line.length() - line.replaceAll("^ +", "").length()) / 2;
      if (trimmed.startsWith("* ")) {
        // Pops back to the parent's level. A choice indented deeper than one level below the last
        // choice pops nothing and becomes that choice's child.
        while (stack.size() > depth + 1) {
          stack.remove(stack.size() - 1);
        }
        Record parent = stack.get(stack.size() - 1);
        Record record = new Record(trimmed.substring(2).trim(), parent);
        parent.children.add(record);
        stack.add(record);
      } else if (trimmed.startsWith("|")) {
        // Goes to the last choice whatever its indent, or to root before any choice. "| $ cmd" is
        // stored as "$ cmd". Lines of any other kind are ignored.
        stack.get(stack.size() - 1).steps.add(trimmed.substring(1).trim());
      }
    }
  }

  /** The choices of the first question. */
  public List<Record> getChoices() {
    return Collections.unmodifiableList(root.children);
  }

  /** One choice of the manual. */
  public static class Record {

    private final String name;
    private final Record parent;
    private final List<Record> children = new ArrayList<>();
    private final List<String> steps = new ArrayList<>();

    Record(String name, Record parent) {
      this.name = name;
      this.parent = parent;
    }

    public String getName() {
      return name;
    }

    public Record getParent() {
      return parent;
    }

    public List<Record> getChildren() {
      return Collections.unmodifiableList(children);
    }

    /** The instruction steps of this choice, ${key} not filled in. */
    public List<String> getSteps() {
      return Collections.unmodifiableList(steps);
    }

    /** A choice that only leads to the next question and carries no steps of its own. */
    public boolean isFake() {
      return steps.isEmpty();
    }

    @Override
    public String toString() {
      // The text the combo boxes show.
      return name;
    }
  }
}
