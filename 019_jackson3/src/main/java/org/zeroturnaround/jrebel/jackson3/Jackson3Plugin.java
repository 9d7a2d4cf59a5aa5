/*
 * Registers bytecode processors that rewrite six Jackson 3 databind classes as they load, so that
 * their serializer, deserializer and type caches are cleared when classes change.
 * checkDependencies makes the plugin apply only when ObjectMapper is visible. preinit binds each
 * processor to the fully qualified class name it patches. The other methods only describe the
 * plugin.
 */
package org.zeroturnaround.jrebel.jackson3;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.jackson3.cbp.DeserializerCache3CBP;
import org.zeroturnaround.jrebel.jackson3.cbp.ObjectMapper3CBP;
import org.zeroturnaround.jrebel.jackson3.cbp.ReadOnlyClassToSerializerMap3CBP;
import org.zeroturnaround.jrebel.jackson3.cbp.SerializerCache3CBP;
import org.zeroturnaround.jrebel.jackson3.cbp.TypeFactory3CBP;
import org.zeroturnaround.jrebel.jackson3.cbp.UnwrappingBeanPropertyWriter3CBP;

public class Jackson3Plugin implements Plugin {

  public static final String LOGGER_PRODUCT_PREFIX = "Jackson3";

  public Jackson3Plugin() {
  }

  public void preinit() {
    // The plugin's own class loader is passed with each registration, so processors are resolved
    // from the loader that holds the cbp classes.
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    // Each class name must match the Jackson 3 package exactly. A mismatched name means that
    // processor is never applied.
    integration.addIntegrationProcessor(cl, "tools.jackson.databind.ser.impl.ReadOnlyClassToSerializerMap", new ReadOnlyClassToSerializerMap3CBP());
    integration.addIntegrationProcessor(cl, "tools.jackson.databind.ser.SerializerCache", new SerializerCache3CBP());
    integration.addIntegrationProcessor(cl, "tools.jackson.databind.ObjectMapper", new ObjectMapper3CBP());
    integration.addIntegrationProcessor(cl, "tools.jackson.databind.deser.DeserializerCache", new DeserializerCache3CBP());
    integration.addIntegrationProcessor(cl, "tools.jackson.databind.ser.bean.UnwrappingBeanPropertyWriter", new UnwrappingBeanPropertyWriter3CBP());
    integration.addIntegrationProcessor(cl, "tools.jackson.databind.type.TypeFactory", new TypeFactory3CBP());
  }

  /**
   * The class is looked up as a resource rather than loaded, so the check does not initialize
   * ObjectMapper.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("tools.jackson.databind.ObjectMapper") != null;
  }

  public String getId() {
    return "jackson3_plugin";
  }

  public String getName() {
    return "Jackson 3.x plugin";
  }

  /**
   * The text is an HTML list item, so it keeps its li tags.
   */
  public String getDescription() {
    return "<li>Makes Jackson pick up changes (including changed annotations) to classes that it serializes to JSON or deserializes from JSON. " +
        "Does this by clearing JSON (de)serializer caches for changed classes.</li>";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

}
