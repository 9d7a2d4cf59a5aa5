package com.talnolio.jrebel.idea.di;

import com.talnolio.jdi.JRReferenceType;
import com.talnolio.jdi.JRStringReference;
import com.talnolio.jdi.JRThreadGroupReference;
import com.talnolio.jdi.JRThreadReference;
import com.talnolio.jdi.JRThreadReference19;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jrebel.idea.di.mirror.JrJbReferenceType;
import com.talnolio.jrebel.idea.di.mirror.JrJbStringReference;
import com.talnolio.jrebel.idea.di.mirror.JrJbThreadGroupReference;
import com.talnolio.jrebel.idea.di.mirror.JrJbThreadReference;
import com.talnolio.jrebel.idea.di.mirror.JrJbThreadreference19;
import com.talnolio.jrebel.idea.di.mirror.JrJbVirtualMachine;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * For the IDE's own JDI (which also has asynchronous calls): the asynchronous side of each kind
 * of wrapped object. registerSpecializers makes them available through {@link #mirrorOf}.
 */
public class JbJdiIntegration {

  /**
   * Insertion order matters, because mirrorOf returns the side object for the first kind the
   * object is an instance of.
   */
  private static final Map<Class<?>, Function<Object, Object>> SPECIALIZERS = new LinkedHashMap<>();

  public static synchronized void registerSpecializers() {
    // Clearing first makes a repeated call start from an empty map.
    SPECIALIZERS.clear();
    SPECIALIZERS.put(JRVirtualMachine.class, o -> new JrJbVirtualMachine((JRVirtualMachine) o));
    SPECIALIZERS.put(JRReferenceType.class, o -> new JrJbReferenceType<>((JRReferenceType) o));
    SPECIALIZERS.put(JRStringReference.class, o -> new JrJbStringReference((JRStringReference) o));
    // JRThreadReference19 extends JRThreadReference, so it must come first. In the other order,
    // its objects would get the plain thread side.
    SPECIALIZERS.put(JRThreadReference19.class, o -> new JrJbThreadreference19((JRThreadReference19) o));
    SPECIALIZERS.put(JRThreadReference.class, o -> new JrJbThreadReference((JRThreadReference) o));
    SPECIALIZERS.put(JRThreadGroupReference.class, o -> new JrJbThreadGroupReference((JRThreadGroupReference) o));
  }

  /** The asynchronous side of the wrapped object, or null when none is registered for its kind. */
  public static synchronized Object mirrorOf(Object wrapped) {
    for (Map.Entry<Class<?>, Function<Object, Object>> e : SPECIALIZERS.entrySet()) {
      if (e.getKey().isInstance(wrapped)) {
        return e.getValue().apply(wrapped);
      }
    }
    return null;
  }
}
