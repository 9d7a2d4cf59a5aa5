/*
 * Exposes an IDE ParametersList as a persistent argument store. Added arguments are rendered to
 * strings with the ArgFormatter and inserted into the list. Searches scan the list's strings, test
 * each with the target IArgument and parse matches back into arguments with it.
 */
package com.talnolio.javarebel.idea.plugin.runner.args;

import com.intellij.execution.configurations.ParametersList;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.args.store.IPersistentArgStore;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ParametersListArgStore implements IPersistentArgStore {

  private static final Log log = Log.getInstance(ParametersListArgStore.class);

  private final ParametersList paramList;
  private final ArgFormatter formatter;

  public ParametersListArgStore(ParametersList paramList, ArgFormatter formatter) {
    this.paramList = paramList;
    this.formatter = formatter;
  }

  @Override
  public void apply(ArgChanges argChanges) {
    // Only argChanges.additions is read, so any other content of ArgChanges has no effect on the
    // list.
    applyAdditions(argChanges);
  }

  private void applyAdditions(ArgChanges argChanges) {
    for (IArgument arg : argChanges.additions) {
      String rendered = arg.asString(formatter);

      // The duplicate check compares the exact rendered string, so an argument already present in
      // that form is not added again.
      if (!paramList.hasParameter(rendered)) {
        log.trace("Adding argument '{}'", rendered);
        // Each addition is inserted at index 0, so additions land before the existing parameters
        // in reverse order: additions [a, b] on list [x] give [b, a, x].
        paramList.addAt(0, rendered);
      }
    }
  }

  @Override
  public boolean contains(IArgument target) {
    // An empty list or no matching string gives false.
    return findFirst(target).isDefined();
  }

  @Override
  public Maybe<IArgument> findFirst(IArgument target) {
    // Returns the first match in list order, built by target.fromString from the stored text;
    // returns none when the list is empty or nothing matches.
    for (String arg : paramList.getArray()) {
      if (target.matches(arg)) return Maybe.some(target.fromString(arg));
    }
    return Maybe.none();
  }

  @Override
  public List<IArgument> findAll(IArgument target) {
    // A new list is built on each call, in list order, and is empty when nothing matches.
    List<IArgument> found = new ArrayList<IArgument>();

    for (String arg : paramList.getArray()) {
      if (target.matches(arg)) found.add(target.fromString(arg));
    }
    return found;
  }
}
