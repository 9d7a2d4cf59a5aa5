package com.talnolio.xrebel;

import com.talnolio.xrebel.cbp.ClassBytecodeProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessorRegistry {
  /**
   * Keys are internal names with slashes, e.g. "java.util.List" becomes "java/util/List".
   */
  final Map<String, List<ClassBytecodeProcessor>> processors = new HashMap<String, List<ClassBytecodeProcessor>>();
  final Map<String, List<ClassBytecodeProcessor>> superProcessors = new HashMap<String, List<ClassBytecodeProcessor>>();

  /**
   * Only the super-processor map is checked, so a class with interface processors alone returns
   * false here.
   */
  public boolean hasProcessors(String className) {
    return superProcessors.containsKey(className);
  }

  public List<ClassBytecodeProcessor> getProcessors(String className) {
    return processors.get(className);
  }

  public List<ClassBytecodeProcessor> getSuperProcessors(String className) {
    return superProcessors.get(className);
  }

  public void register(String expectedClass, ClassBytecodeProcessor processor) {
    addTo(expectedClass, processor, processors);
  }

  public void registerSuper(String expectedClass, ClassBytecodeProcessor processor) {
    addTo(expectedClass, processor, superProcessors);
  }

  private void addTo(String expectedClass, ClassBytecodeProcessor processor,
      Map<String, List<ClassBytecodeProcessor>> map) {
    // Names are converted to slash form so lookups match the names ClassReader reports.
    expectedClass = expectedClass.replace('.', '/');
    List<ClassBytecodeProcessor> list = map.get(expectedClass);
    if (list == null) {
      list = new ArrayList<ClassBytecodeProcessor>(1);
      map.put(expectedClass, list);
    }
    list.add(processor);
  }
}
