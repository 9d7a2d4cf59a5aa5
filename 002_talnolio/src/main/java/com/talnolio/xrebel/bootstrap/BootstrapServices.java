/*
 * Implements the boot-time registration API. Processors for named classes or for all classes go
 * into one ClassTransformer, and processors for subclasses or interface implementations go to the
 * HierarchyRegistry; the constructor wires these together and registers the transformer with
 * Instrumentation. Processors for classes that are already loaded go into pendingProcessors and
 * boottimeProcessors instead. They take effect only when redefineBoottimeClasses runs: it chains
 * each pending list over the class bytes, stores the result in the BytecodeStore and redefines the
 * class. While each redefineClasses call runs, the redefining flag is raised and reported through
 * isRedefining.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.BytecodeStore;
import com.talnolio.xrebel.BootConfiguration;
import com.talnolio.xrebel.DependentModuleRegistry;
import com.talnolio.xrebel.HierarchyRegistry;
import com.talnolio.xrebel.ProcessorChain;
import com.talnolio.xrebel.cbp.ClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.modules.DependentModuleStub;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sun.misc.Unsafe;

public class BootstrapServices implements BoottimeServices {

  private final Logger logger = LoggerFactory.getLogger("Bootstrap");
  /**
   * Processors added since the last redefinition pass; the map is emptied at the end of
   * redefineBoottimeClasses.
   */
  private final Map<Class<?>, List<ClassBytecodeProcessor>> pendingProcessors =
      new HashMap<Class<?>, List<ClassBytecodeProcessor>>();
  /**
   * Every boot-time processor added so far, kept per class. The list objects are shared with
   * pendingProcessors, so one add lands in both maps.
   */
  public final Map<Class<?>, List<ClassBytecodeProcessor>> boottimeProcessors =
      new HashMap<Class<?>, List<ClassBytecodeProcessor>>();
  private final Instrumentation instrumentation;
  private final Unsafe unsafe;
  private final BytecodeStore bytecodeStore;
  private final DependentModuleRegistry dependentModules;
  private final ClassTransformer transformer;
  private final HierarchyRegistry hierarchyRegistry;
  /**
   * volatile, so a read through isRedefining on another thread sees the latest value.
   */
  private volatile boolean redefining = false;

  public BootstrapServices(Instrumentation instrumentation, Unsafe unsafe, BytecodeStore bytecodeStore,
      DependentModuleRegistry dependentModules, BootConfiguration hardcodedConfiguration) {
    this.instrumentation = instrumentation;
    this.unsafe = unsafe;
    this.bytecodeStore = bytecodeStore;
    this.dependentModules = dependentModules;

    this.transformer = new ClassTransformer(bytecodeStore);
    this.hierarchyRegistry = new HierarchyRegistry();

    // Added before addTransformer, so the chain is already present when the transformer first
    // runs.
    transformer.addProcessor(new ProcessorChain(hierarchyRegistry, hardcodedConfiguration));
    instrumentation.addTransformer(this.transformer);
  }

  @Override
  public void addCBP(String className, ClassBytecodeProcessor classBytecodeProcessor) {
    transformer.addProcessor(className, classBytecodeProcessor);
  }

  @Override
  public void addCBPForAllClasses(ClassBytecodeProcessor classBytecodeProcessor) {
    transformer.addProcessor(classBytecodeProcessor);
  }

  @Override
  public void addDependentModule(DependentModuleStub<?> stub) {
    dependentModules.registerModule(stub);
  }

  /**
   * Every name gets the same processor instance. An empty array registers nothing.
   */
  @Override
  public void addCBP(String[] className, ClassBytecodeProcessor classBytecodeProcessor) {
    for (String name : className) {
      transformer.addProcessor(name, classBytecodeProcessor);
    }
  }

  @Override
  public void addCBPAndLoadClass(String className, ClassBytecodeProcessor classBytecodeProcessor)
      throws ClassNotFoundException {
    // Registering first means a class that is not yet loaded is loaded with the processor already
    // in place. A class that is already loaded is not reloaded by forName.
    addCBP(className, classBytecodeProcessor);
    Class.forName(className);
  }

  @Override
  public void addBoottimeCBP(Class<?> klazz, ClassBytecodeProcessor processor) {
    // Example: two calls for SecurityManager before a pass create one list, held by both maps,
    // containing both processors. A third call after the pass finds no pending list. It reuses the
    // boottime list and makes it pending again, so the next pass reapplies all three processors.
    List<ClassBytecodeProcessor> list = pendingProcessors.get(klazz);
    if (list == null) {
      list = boottimeProcessors.containsKey(klazz) ? boottimeProcessors.get(klazz) : new ArrayList<ClassBytecodeProcessor>(1);
      pendingProcessors.put(klazz, list);
      boottimeProcessors.put(klazz, list);
    }
    list.add(processor);
  }

  @Override
  public void addCBPForInterfaceImplementations(ClassBytecodeProcessor cbp, String... classNames) {
    for (String className : classNames) {
      hierarchyRegistry.addInterfaceProcessor(className, cbp);
    }
  }

  @Override
  public void addCBPForSubclasses(String className, ClassBytecodeProcessor cbp) {
    hierarchyRegistry.addSubclassProcessor(className, cbp);
  }

  /**
   * When the JVM cannot redefine classes, the pending work is dropped, but boottimeProcessors
   * keeps its entries.
   */
  public void redefineBoottimeClasses() {
    if (!instrumentation.isRedefineClassesSupported()) {
      pendingProcessors.clear();
      return;
    }

    // Each class is redefined in its own redefineClasses call, so an exception for one class is
    // logged and the loop goes on to the next.
    for (Map.Entry<Class<?>, List<ClassBytecodeProcessor>> entry : pendingProcessors.entrySet()) {
      Class<?> klazz = entry.getKey();
      List<ClassBytecodeProcessor> cbps = entry.getValue();

      List<ClassDefinition> definitions = new ArrayList<ClassDefinition>(cbps.size());

      byte[] result = null;
      // Processors are chained: each one receives the latest non-null output, and a processor that
      // returns null leaves the previous bytes in place. Example: A returns bytes a, B returns
      // null, C returns c. Both B and C receive a, and c is the final result.
      for (ClassBytecodeProcessor cbp : cbps) {
        byte[] currentResult = processClass(klazz, cbp, result);
        if (currentResult != null) {
          result = currentResult;
        }
      }

      // If no processor produced bytes, definitions stays empty and no new class file is supplied
      // for this class.
      if (result != null) {
        definitions.add(new ClassDefinition(klazz, result));
      }

      try {
        // The flag is set inside the try, so the finally block resets it even when redefineClasses
        // throws.
        redefining = true;
        instrumentation.redefineClasses(definitions.toArray(new ClassDefinition[definitions.size()]));
      } catch (ClassNotFoundException e) {
        logger.error((String) null, e);
      } catch (UnmodifiableClassException e) {
        logger.error((String) null, e);
      } finally {
        redefining = false;
      }
    }
    // Cleared only after every class has been handled. The lists stay reachable through
    // boottimeProcessors.
    pendingProcessors.clear();
  }

  /**
   * When result is null, the original bytes are read as a system class loader resource. Non-null
   * output is logged and recorded in bytecodeStore under the class's binary name before it is
   * returned.
   */
  private byte[] processClass(Class<?> klazz, ClassBytecodeProcessor cbp, byte[] result) {
    if (result == null) {
      result = ClassBytes.readClassBytes(klazz);
    }

    byte[] processed = cbp.process(klazz.getClassLoader(), klazz.getName(), result);
    if (processed != null) {
      logger.debug("Class '" + klazz.getName() + "' processed by '" + cbp + "'.");
      bytecodeStore.put(klazz.getName(), processed);
    }
    return processed;
  }

  @Override
  public Instrumentation getInstrumentation() {
    return instrumentation;
  }

  @Override
  public boolean isRedefining() {
    return redefining;
  }

}
