package com.talnolio.jdi;

import com.sun.jdi.Field;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.TypeComponent;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.Connector;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.VmUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Wraps the JDI objects the IDE's debugger uses so that what the agent generates stays out of
 * sight: a wrapped VM's classes list no generated fields or methods (names by
 * {@link RebelConventions}) and its thread list no agent threads ({@link VmUtil}). The wrappers
 * are proxies that implement the wrapped object's JDI interfaces plus the JR interface; every call
 * goes to the wrapped object with wrappers in the arguments unwrapped and the result wrapped.
 * Fields, methods and locations are passed through as they are. The JDK's VM manager is replaced
 * by a manager of its own type instead ({@link JRVirtualMachineManagerImpl}).
 */
public final class JRWrapper {

  private JRWrapper() {
  }

  /**
   * The VM manager whose connectors hand out wrapped VMs (what the debugger attaches to or launches);
   * for the JDK's manager, a manager of its type, so that it can take the manager singleton's place.
   */
  public static Object wrapVirtualMachineManager(Object vmm) {
    // The class name must match the JDK class exactly. Any other class, including
    // JRVirtualMachineManagerImpl itself, takes the proxy path below.
    if (vmm.getClass().getName().equals("com.sun.tools.jdi.VirtualMachineManagerImpl")) {
      return new JRVirtualMachineManagerImpl();
    }
    // Other managers get a proxy with no VM, so their results go through wrapManagerValue.
    return proxy(vmm, null, (VirtualMachineManager) vmm);
  }

  public static VirtualMachine wrap(VirtualMachine vm) {
    // Null and already wrapped VMs come back unchanged, so wrapping twice never nests proxies.
    if (vm == null || vm instanceof JRVirtualMachine) {
      return vm;
    }
    // A VM proxy owns no VM; proxy() sets the handler's vm to the proxy itself.
    return (VirtualMachine) proxy(vm, null, vm);
  }

  /**
   * The result is a new list in the input's order. Given a wrapped vm, a type that was wrapped
   * before comes back as the same proxy.
   */
  public static List<ReferenceType> wrapReferenceTypes(VirtualMachine vm, List<? extends ReferenceType> types) {
    List<ReferenceType> result = new ArrayList<>(types.size());
    for (ReferenceType type : types) {
      result.add((ReferenceType) wrapValue(jr(vm), type));
    }
    return result;
  }

  public static List<ThreadReference> wrapThreadReferences(VirtualMachine vm, List<? extends ThreadReference> threads) {
    List<ThreadReference> result = new ArrayList<>(threads.size());
    for (ThreadReference thread : threads) {
      result.add((ThreadReference) wrapValue(jr(vm), thread));
    }
    return result;
  }

  /**
   * Fields, methods and locations are never proxied. The handler filters them out of lists but
   * returns each one as it is.
   */
  public static Field wrap(JRVirtualMachine vm, Field field) {
    return field;
  }

  public static Method wrap(JRVirtualMachine vm, Method method) {
    return method;
  }

  public static List<Location> wrapLocations(JRVirtualMachine vm, List<Location> locations) {
    return locations;
  }

  private static JRVirtualMachine jr(VirtualMachine vm) {
    return vm instanceof JRVirtualMachine ? (JRVirtualMachine) vm : (JRVirtualMachine) wrap(vm);
  }

  static Object wrapValue(JRVirtualMachine vm, Object value) {
    // Only proxies of this class's Handler count as wrapped, so proxies made elsewhere still get
    // wrapped.
    if (value == null || Proxy.isProxyClass(value.getClass()) && Proxy.getInvocationHandler(value) instanceof Handler) {
      return value;
    }
    if (value instanceof VirtualMachine) {
      return wrap((VirtualMachine) value);
    }
    // Types and references are cached per VM, so wrapping the same mirror again gives the same
    // proxy for as long as that proxy is reachable.
    if (value instanceof ReferenceType || value instanceof ObjectReference) {
      // vm must be a proxy made here. A null vm or a plain VirtualMachine makes
      // getInvocationHandler or the cast throw.
      Handler vmHandler = (Handler) Proxy.getInvocationHandler(vm);
      // WeakHashMap is not thread-safe, so every lookup and insert holds its lock.
      synchronized (vmHandler.mirrors) {
        Object ref = vmHandler.mirrors.get(value);
        // The value is held weakly too, because a strong value would keep its own key reachable. A
        // cleared reference counts as absent and is replaced.
        Object existing = ref == null ? null : ((WeakReference<?>) ref).get();
        if (existing == null) {
          existing = proxy(value, vm, value);
          vmHandler.mirrors.put(value, new WeakReference<>(existing));
        }
        return existing;
      }
    }
    // Connectors are not cached, so each call gives a new proxy.
    if (value instanceof Connector) {
      return proxy(value, vm, value);
    }
    // Lists and maps are copied into new mutable collections with their elements wrapped.
    // LinkedHashMap keeps the map's order.
    if (value instanceof List) {
      List<Object> list = new ArrayList<>();
      for (Object o : (List<?>) value) {
        list.add(wrapValue(vm, o));
      }
      return list;
    }
    if (value instanceof Map) {
      Map<Object, Object> map = new LinkedHashMap<>();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        map.put(wrapValue(vm, e.getKey()), wrapValue(vm, e.getValue()));
      }
      return map;
    }
    // Anything else is returned as it is, including primitive values, fields, methods and
    // locations.
    return value;
  }

  /** A VM manager's result with its VMs and connectors wrapped. */
  static Object wrapManagerValue(Object result) {
    if (result instanceof VirtualMachine) {
      return wrap((VirtualMachine) result);
    }
    if (result instanceof Connector && !(Proxy.isProxyClass(result.getClass()) && Proxy.getInvocationHandler(result) instanceof Handler)) {
      return proxy(result, null, result);
    }
    if (result instanceof List) {
      List<Object> list = new ArrayList<>();
      for (Object o : (List<?>) result) {
        list.add(wrapManagerValue(o));
      }
      return list;
    }
    return result;
  }

  /**
   * Only proxies and lists, at any depth, are unwrapped. Maps and arrays pass through with any
   * proxies inside them.
   */
  static Object unwrap(Object value) {
    if (value != null && Proxy.isProxyClass(value.getClass()) && Proxy.getInvocationHandler(value) instanceof Handler) {
      return ((Handler) Proxy.getInvocationHandler(value)).target;
    }
    if (value instanceof List) {
      List<Object> list = new ArrayList<>();
      for (Object o : (List<?>) value) {
        list.add(unwrap(o));
      }
      return list;
    }
    return value;
  }

  private static Object proxy(Object target, JRVirtualMachine vm, Object typeSource) {
    // The proxy implements every public com.sun.jdi interface of the target's class and
    // supertypes, plus one JR interface.
    Set<Class<?>> interfaces = new LinkedHashSet<>();
    collectJdiInterfaces(target.getClass(), interfaces);
    // Order matters here: the narrower reference kinds must be tested before ObjectReference,
    // which they all extend.
    if (target instanceof VirtualMachine) {
      interfaces.add(JRVirtualMachine.class);
    } else if (target instanceof ReferenceType) {
      interfaces.add(JRReferenceType.class);
    } else if (target instanceof StringReference) {
      interfaces.add(JRStringReference.class);
    } else if (target instanceof ThreadReference) {
      interfaces.add(JRThreadReference.class);
    } else if (target instanceof ThreadGroupReference) {
      interfaces.add(JRThreadGroupReference.class);
    } else if (target instanceof ObjectReference) {
      interfaces.add(JRObjectReference.class);
    }
    Handler handler = new Handler(target, vm);
    // This class's loader must also see the com.sun.jdi interfaces, or newProxyInstance throws
    // IllegalArgumentException.
    Object proxy = Proxy.newProxyInstance(JRWrapper.class.getClassLoader(), interfaces.toArray(new Class<?>[0]), handler);
    // A VM proxy is its own vm, so the objects it returns are cached in its own mirror map. The vm
    // can only be set after construction, once the proxy exists.
    if (target instanceof VirtualMachine) {
      handler.vm = (JRVirtualMachine) proxy;
    }
    return proxy;
  }

  /**
   * Walks the superclasses and, recursively, the superinterfaces. The set drops duplicates and
   * keeps first-seen order. Non-public interfaces are left out because Proxy requires non-public
   * interfaces to share one package.
   */
  private static void collectJdiInterfaces(Class<?> c, Set<Class<?>> out) {
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      for (Class<?> i : k.getInterfaces()) {
        if (i.getName().startsWith("com.sun.jdi.") && java.lang.reflect.Modifier.isPublic(i.getModifiers())) {
          out.add(i);
        }
        collectJdiInterfaces(i, out);
      }
    }
  }

  /**
   * target is the wrapped object, and vm is the owning VM proxy (null for manager-side proxies).
   * mirrors is filled only on a VM's handler.
   */
  private static final class Handler implements InvocationHandler {
    final Object target;
    JRVirtualMachine vm;
    final Map<Object, Object> mirrors = new WeakHashMap<>();
    private volatile List<Field> fieldsCache;
    private volatile List<Method> methodsCache;

    Handler(Object target, JRVirtualMachine vm) {
      this.target = target;
      this.vm = vm;
    }

    @Override
    public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
      String name = method.getName();
      // Proxy passes null, not an empty array, for calls with no arguments.
      int argc = args == null ? 0 : args.length;
      switch (name) {
        // The target answers these, so a proxy equals, hashes and prints like what it wraps. Two
        // proxies of one target are equal. An overload with another argument count is forwarded
        // instead.
        case "equals":
          if (argc == 1) {
            return target.equals(unwrap(args[0]));
          }
          break;
        case "hashCode":
          if (argc == 0) {
            return target.hashCode();
          }
          break;
        case "toString":
          if (argc == 0) {
            return target.toString();
          }
          break;
        // The cases from here down are answered by the handler without reaching the target.
        case "underlying":
        case "underlyingType":
          return target;
        case "jrVirtualMachine":
        // A VM proxy answers itself, and a manager-side proxy answers null.
        case "virtualMachine":
          return vm;
        case "getFieldsCache":
          return fieldsCache;
        case "setFieldsCache":
          fieldsCache = cast(args[0]);
          return null;
        case "getMethodsCache":
          return methodsCache;
        case "setMethodsCache":
          methodsCache = cast(args[0]);
          return null;
        // Always true, so callers treat every member list as needing filtering.
        case "changeFields":
        case "changeMethods":
          return true;
        case "isSyntheticConstructor":
          return isSyntheticConstructor((Method) args[0]);
        // The handler holds no per-thread state, so there is nothing to forget.
        case "threadStateMayHaveChanged":
          return null;
        default:
          break;
      }
      // Arguments are unwrapped so that the target only receives objects as they were before
      // wrapping.
      Object[] realArgs = null;
      if (args != null) {
        realArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
          realArgs[i] = unwrap(args[i]);
        }
      }
      Object result;
      try {
        // realArgs stays null for calls with no arguments, which Method.invoke accepts.
        result = method.invoke(target, realArgs);
      } catch (InvocationTargetException e) {
        // Rethrows the target's own exception, so callers see JDI exceptions rather than the
        // reflection wrapper.
        throw e.getCause();
      }
      // Only the six no-argument member lists are filtered; other lookups are forwarded as they
      // are.
      if (target instanceof ReferenceType && argc == 0
          && (name.equals("fields") || name.equals("allFields") || name.equals("visibleFields")
          || name.equals("methods") || name.equals("allMethods") || name.equals("visibleMethods"))) {
        result = filterMembers((List<?>) result);
      } else if (target instanceof VirtualMachine && name.equals("allThreads")) {
        result = VmUtil.filterThreads(cast(result));
      }
      // Manager-side proxies have no VM to cache against. A VM proxy's results are wrapped against
      // itself.
      return vm == null && !(target instanceof VirtualMachine) ? wrapManagerValue(result) : wrapValue(vm, result);
    }

    /**
     * The list returned here is unmodifiable, but wrapValue copies lists, so the proxy's caller
     * gets a mutable copy.
     */
    private List<Object> filterMembers(List<?> members) {
      List<Object> kept = new ArrayList<>(members.size());
      for (Object member : members) {
        // Every element of the six member lists is a Field or a Method, and both are
        // TypeComponents.
        TypeComponent component = (TypeComponent) member;
        if (RebelConventions.isRebelMethodName(component.name())) {
          continue;
        }
        if (member instanceof Method && isSyntheticConstructor((Method) member)) {
          continue;
        }
        kept.add(member);
      }
      return Collections.unmodifiableList(kept);
    }

    /**
     * A constructor is dropped only when the VM marks it synthetic; plain constructors are kept.
     */
    private static boolean isSyntheticConstructor(Method method) {
      return method.isConstructor() && method.isSynthetic();
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
      return (T) o;
    }
  }
}
