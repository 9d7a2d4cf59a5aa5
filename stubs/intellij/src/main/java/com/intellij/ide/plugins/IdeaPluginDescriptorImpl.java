// Stand-in for the IntelliJ Platform API (not served by any registry): the host's reading of the plug-in descriptors.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A plug-in as the host reads it from its descriptor. The stand-in host reads the platform's own
 * descriptor (META-INF/PlatformLangPlugin.xml) and every META-INF/plugin.xml on the class path once,
 * on first use; services, listeners, extensions and actions are served from these registrations.
 */
public final class IdeaPluginDescriptorImpl implements IdeaPluginDescriptor {
    private static List<IdeaPluginDescriptorImpl> loaded;

    private final Element root;

    private IdeaPluginDescriptorImpl(Element root) { this.root = root; }

    /** The installed plug-ins, read on first use. */
    public static synchronized List<IdeaPluginDescriptorImpl> getLoadedPlugins() {
        if (loaded == null) {
            List<IdeaPluginDescriptorImpl> plugins = new ArrayList<>();
            ClassLoader loader = IdeaPluginDescriptorImpl.class.getClassLoader();
            for (String name : new String[]{"META-INF/PlatformLangPlugin.xml", "META-INF/plugin.xml"}) {
                try {
                    for (Enumeration<URL> urls = loader.getResources(name); urls.hasMoreElements(); ) {
                        try (InputStream in = urls.nextElement().openStream()) {
                            // xi:include and optional-dependency config files, which the platform
                            // merges in, are not followed.
                            plugins.add(new IdeaPluginDescriptorImpl(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement()));
                        }
                    }
                } catch (Exception e) {
                    // One bad descriptor fails the whole load and the next call retries; the
                    // platform skips just that plug-in.
                    throw new IllegalStateException("Cannot read " + name, e);
                }
            }
            loaded = Collections.unmodifiableList(plugins);
            for (IdeaPluginDescriptorImpl plugin : plugins) PluginManagerCore.registerPlugin(plugin);
        }
        return loaded;
    }

    /** The registrations of one extension point ("com.intellij.projectService", ...) in all plug-ins. */
    public static List<Element> extensions(String extensionPoint) {
        List<Element> result = new ArrayList<>();
        for (IdeaPluginDescriptorImpl plugin : getLoadedPlugins()) {
            for (Element extensions : children(plugin.root, "extensions")) {
                for (Element e : children(extensions, null)) {
                    if (extensionPoint.equals(extensions.getAttribute("defaultExtensionNs") + "." + e.getTagName())) result.add(e);
                }
            }
        }
        return result;
    }

    /** The listener classes of a section (applicationListeners, projectListeners) for a topic's listener interface. */
    public static List<String> listeners(String section, String topic) {
        List<String> result = new ArrayList<>();
        for (IdeaPluginDescriptorImpl plugin : getLoadedPlugins()) {
            for (Element listeners : children(plugin.root, section)) {
                // Other attributes (os, activeInTestMode), which the platform honours, are
                // ignored.
                for (Element l : children(listeners, "listener")) if (topic.equals(l.getAttribute("topic"))) result.add(l.getAttribute("class"));
            }
        }
        return result;
    }

    /** The registration of the action or group with this id, or null. */
    public static Element action(String id) {
        for (IdeaPluginDescriptorImpl plugin : getLoadedPlugins()) {
            for (Element actions : children(plugin.root, "actions")) {
                Element found = action(actions, id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Element action(Element parent, String id) {
        for (Element e : children(parent, null)) {
            if (id.equals(e.getAttribute("id"))) return e;
            Element nested = action(e, id);
            if (nested != null) return nested;
        }
        return null;
    }

    /** Creates a registered class: with the one argument its constructor takes (the project, the module), else with none. */
    public static Object instantiate(String className, Object... args) {
        try {
            Class<?> c = Class.forName(className, true, IdeaPluginDescriptorImpl.class.getClassLoader());
            for (Constructor<?> ctor : c.getDeclaredConstructors()) {
                if (ctor.getParameterCount() == 1 && args.length == 1 && ctor.getParameterTypes()[0].isInstance(args[0])) {
                    ctor.setAccessible(true);
                    return ctor.newInstance(args[0]);
                }
            }
            Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    /** The child elements of a registration, those with this tag (all when null). */
    public static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) result.add((Element) n);
        }
        return result;
    }

    private String text(String tag) {
        List<Element> found = children(root, tag);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    @Override public PluginId getPluginId() { return PluginId.getId(text("id")); }
    @Override public String getVersion() { return text("version"); }
    /**
     * Always true; the platform gives false for a disabled plug-in.
     */
    @Override public boolean isEnabled() { return true; }
}
