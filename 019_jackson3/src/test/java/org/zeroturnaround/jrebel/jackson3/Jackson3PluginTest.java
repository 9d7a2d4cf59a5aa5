package org.zeroturnaround.jrebel.jackson3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.Plugin;

import stubs.reloadingagent.Host;
import stubs.reloadingagent.HostClassLoader;

/**
 * The host's part, in short: start the plug-in, load real Jackson 3 in an application class loader
 * whose classes pass through the registered processors, fill Jackson's caches, then fire the
 * before-reload hooks.
 */
public class Jackson3PluginTest {

  private static ClassLoader appLoader;
  private static final java.util.List<java.util.logging.LogRecord> processorFailures = new java.util.ArrayList<>();

  public static class Bean {
    public String name;
  }

  @BeforeClass
  public static void startPluginAndLoadJackson() throws Exception {
    ClassLoader testLoader = Jackson3PluginTest.class.getClassLoader();
    // A processor failure only reaches this logger; the test ends by requiring the list empty, so
    // such a failure fails it.
    java.util.logging.Logger.getLogger("org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor")
        .addHandler(new java.util.logging.Handler() {
          @Override public void publish(java.util.logging.LogRecord r) { processorFailures.add(r); }
          @Override public void flush() { }
          @Override public void close() { }
        });
    // Jackson's jars are given to this loader so it defines Jackson's classes itself, which lets
    // the processors see them.
    appLoader = new HostClassLoader(new URL[] {
        Jackson3Plugin.class.getProtectionDomain().getCodeSource().getLocation(),
        jarOf("tools/jackson/databind/ObjectMapper.class"),
        jarOf("tools/jackson/core/TokenStreamFactory.class"),
        jarOf("com/fasterxml/jackson/annotation/JsonProperty.class") }, testLoader);
    // the plug-in lives in the application's class loader, next to Jackson
    Plugin plugin = (Plugin) appLoader.loadClass(Jackson3Plugin.class.getName()).getConstructor().newInstance();
    // A plug-in defined by the test loader would see a different copy of Jackson's classes.
    assertEquals(appLoader, plugin.getClass().getClassLoader());
    assertTrue(Host.loadPlugin(plugin, appLoader));
  }

  @Test
  public void reloadClearsTheCachesOfTheTransformedJacksonClasses() throws Exception {
    Class<?> mapperClass = appLoader.loadClass("tools.jackson.databind.ObjectMapper");
    assertEquals(appLoader, mapperClass.getClassLoader());
    Object mapper = mapperClass.getConstructor().newInstance();
    // Only a transformed ObjectMapper implements CacheCleaner, so this shows the processors ran.
    assertTrue(mapper instanceof CacheCleaner);

    Bean bean = new Bean();
    bean.name = "a";
    // Writing and reading a Bean fills the serializer, deserializer, type and root-deserializer
    // caches checked below.
    String json = (String) mapperClass.getMethod("writeValueAsString", Object.class).invoke(mapper, bean);
    assertEquals("{\"name\":\"a\"}", json);
    Bean read = (Bean) mapperClass.getMethod("readValue", String.class, Class.class).invoke(mapper, json, Bean.class);
    assertEquals("a", read.name);

    Object serializerCache = field(field(mapper, "_serializationContexts"), "_cache");
    Object deserializerCache = field(field(mapper, "_deserializationContexts"), "_cache");
    Object typeFactory = mapperClass.getMethod("getTypeFactory").invoke(mapper);
    Object typeCache = field(typeFactory, "_typeCache");
    Map<?, ?> rootDeserializers = (Map<?, ?>) field(mapper, "_rootDeserializers");
    assertTrue(serializerCache instanceof Runnable);
    assertTrue(deserializerCache instanceof Runnable);
    assertTrue(typeFactory instanceof Runnable);
    // Non-empty before the reload, so zero afterwards shows a flush and not an unused cache.
    assertTrue(count(serializerCache, "size") > 0);
    assertTrue(count(deserializerCache, "cachedDeserializersCount") > 0);
    assertTrue(count(typeCache, "size") > 0);
    assertFalse(rootDeserializers.isEmpty());

    // Fires the hooks the transformed constructors registered.
    Host.beforeReload();

    assertEquals(0, count(serializerCache, "size"));
    assertEquals(0, count(deserializerCache, "cachedDeserializersCount"));
    assertEquals(0, count(typeCache, "size"));
    assertTrue(rootDeserializers.isEmpty());
    // and the mapper builds its serializers again
    assertEquals(json, mapperClass.getMethod("writeValueAsString", Object.class).invoke(mapper, bean));

    // Loading alone is enough to pass the class through its processor; no instance is needed.
    assertTrue(Runnable.class.isAssignableFrom(appLoader.loadClass("tools.jackson.databind.ser.impl.ReadOnlyClassToSerializerMap")));
    // Initialising the class sends it through processing; a failure would appear in
    // processorFailures.
    Class.forName("tools.jackson.databind.ser.bean.UnwrappingBeanPropertyWriter", true, appLoader);
    assertEquals(java.util.Collections.emptyList(), processorFailures);
  }

  @Test
  public void pluginStaysOffWithoutJackson() {
    // Null parent: no Jackson classes, not even the test's, are visible, so the plug-in has to
    // refuse to start.
    URLClassLoader noJackson = new URLClassLoader(new URL[0], null);
    assertFalse(Host.loadPlugin(new Jackson3Plugin(), noJackson));
  }

  private static URL jarOf(String classFile) throws Exception {
    URL url = Jackson3PluginTest.class.getClassLoader().getResource(classFile);
    // Takes the jar file from the jar: URL of a class inside it; the class has to come from a jar.
    return ((JarURLConnection) url.openConnection()).getJarFileURL();
  }

  private static Object field(Object target, String name) throws Exception {
    // Walks up the superclasses because getDeclaredField sees only a class's own fields.
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
      }
      catch (NoSuchFieldException e) {
        // declared higher up
      }
    }
    throw new NoSuchFieldException(name);
  }

  private static int count(Object target, String method) throws Exception {
    // getMethod finds public methods, inherited ones too; setAccessible covers those declared in
    // non-public classes.
    java.lang.reflect.Method m = target.getClass().getMethod(method);
    m.setAccessible(true);
    return (Integer) m.invoke(target);
  }
}
