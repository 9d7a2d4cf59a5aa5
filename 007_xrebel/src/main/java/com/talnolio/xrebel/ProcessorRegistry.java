/*
 * Keeps two tables from class names to bytecode processors. ClassSearcher consults one for a
 * class's interfaces and the other for its superclass. Registration turns dotted names into slash
 * form so keys match internal class names, and each name can collect several processors in
 * registration order.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.cbp.BytecodeProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessorRegistry {
  final Map<String, List<BytecodeProcessor>> processors = new HashMap<String, List<BytecodeProcessor>>();
  final Map<String, List<BytecodeProcessor>> superProcessors = new HashMap<String, List<BytecodeProcessor>>();

  /**
   * Both the interface-processor and the super-processor maps are checked.
   */
  public boolean hasProcessors(String className) {
    return processors.containsKey(className) || superProcessors.containsKey(className);
  }

  /**
   * Returns null, not an empty list, for a name with no registrations; lookups must use slash form
   * such as java/util/List.
   */
  public List<BytecodeProcessor> getProcessors(String className) {
    return processors.get(className);
  }

  public List<BytecodeProcessor> getSuperProcessors(String className) {
    return superProcessors.get(className);
  }

  public void register(String expectedClass, BytecodeProcessor processor) {
    addTo(expectedClass, processor, processors);
  }

  public void registerSuper(String expectedClass, BytecodeProcessor processor) {
    addTo(expectedClass, processor, superProcessors);
  }

  private void addTo(String expectedClass, BytecodeProcessor processor,
      Map<String, List<BytecodeProcessor>> map) {
    // For example, registering java.util.Map stores under java/util/Map. Registering the same
    // processor twice keeps both entries.
    expectedClass = expectedClass.replace('.', '/');
    List<BytecodeProcessor> list = map.get(expectedClass);
    if (list == null) {
      list = new ArrayList<BytecodeProcessor>(1);
      map.put(expectedClass, list);
    }
    list.add(processor);
  }
}
