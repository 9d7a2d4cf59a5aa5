package com.talnolio.xrebel;

import com.talnolio.xrebel.cbp.BytecodeProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Processors are keyed by internal class names using slashes, such as java/lang/Object.
 */
public class ProcessorRegistry {

  final Map<String,List<BytecodeProcessor>> processorsByClass = new HashMap<String,List<BytecodeProcessor>>();

  final Map<String,List<BytecodeProcessor>> postProcessorsByClass = new HashMap<String,List<BytecodeProcessor>>();

  /**
   * Both plain and post processors are checked.
   */
  public boolean hasProcessors(String className) {
    return processorsByClass.containsKey(className) || postProcessorsByClass.containsKey(className);
  }

  /**
   * Returns null when nothing is registered for the name.
   */
  public List<BytecodeProcessor> getProcessors(String className) {
    return processorsByClass.get(className);
  }

  public List<BytecodeProcessor> getPostProcessors(String className) {
    return postProcessorsByClass.get(className);
  }

  public void addProcessor(String className, BytecodeProcessor p) {
    this.add(className, p, this.processorsByClass);
  }

  public void addPostProcessor(String className, BytecodeProcessor p) {
    this.add(className, p, this.postProcessorsByClass);
  }

  private void add(String className, BytecodeProcessor p, Map<String,List<BytecodeProcessor>> procs) {
    // Dotted names are changed to slash form so lookups by names read from bytecode match.
    className = className.replace('.', '/');
    List<BytecodeProcessor> cbps = procs.get(className);
    if (cbps == null) {
      cbps = new ArrayList<BytecodeProcessor>(1);
      procs.put(className, cbps);
    }
    cbps.add(p);
  }

}
