// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.extensions;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.w3c.dom.Element;

/**
 * Extensions are those the plug-in descriptors register for this extension point (created on first request, from the
 * class named by implementation, provider or factoryClass), and those the host adds with {@link #registerExtension}.
 */
public final class ExtensionPointName<T> extends BaseExtensionPointName<T> {
    private static final Map<String, List<Object>> EXTENSIONS = new ConcurrentHashMap<>();

    public ExtensionPointName(String name) { super(name); }
    public static <T> ExtensionPointName<T> create(String name) { return new ExtensionPointName<>(name); }

    public List<T> getExtensionList() {
        List<Object> list = EXTENSIONS.get(getName());
        if (list == null) {
            synchronized (EXTENSIONS) {
                list = EXTENSIONS.get(getName());
                if (list == null) {
                    list = new CopyOnWriteArrayList<>();
                    for (Element e : IdeaPluginDescriptorImpl.extensions(getName())) {
                        String className = e.hasAttribute("implementation") ? e.getAttribute("implementation")
                            : e.hasAttribute("provider") ? e.getAttribute("provider") : e.getAttribute("factoryClass");
                        if (!className.isEmpty()) list.add(IdeaPluginDescriptorImpl.instantiate(className));
                    }
                    EXTENSIONS.put(getName(), list);
                }
            }
        }
        @SuppressWarnings("unchecked") List<T> l = (List<T>) (List<?>) list;
        return l;
    }

    @SuppressWarnings("unchecked")
    public T[] getExtensions() {
        List<T> list = getExtensionList();
        // The array takes the nearest common superclass of the extensions, or Object when there
        // are none, not the extension point's declared interface as in IntelliJ.
        Class<?> type = list.isEmpty() ? Object.class : commonType(list);
        T[] array = (T[]) Array.newInstance(type, list.size());
        return list.toArray(array);
    }

    private static Class<?> commonType(List<?> list) {
        Class<?> c = list.get(0).getClass();
        outer:
        for (; c != Object.class; c = c.getSuperclass()) {
            for (Object o : list) if (!c.isInstance(o)) continue outer;
            return c;
        }
        return Object.class;
    }

    public void registerExtension(T extension) { getExtensionList().add(extension); }
}
