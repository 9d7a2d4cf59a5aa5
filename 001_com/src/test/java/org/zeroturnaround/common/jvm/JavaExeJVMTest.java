package org.zeroturnaround.common.jvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Test;

public class JavaExeJVMTest {

  @Test
  public void readsThePropertiesOfThisMachinesJava() {
    File home = new File(System.getProperty("java.home"));
    JavaVM jvm = JavaVM.getJavaJVM(home.getPath());

    Map<String, String> props = jvm.getVersionProperties();

    // The launched java is this machine's own, so its properties must equal this JVM's.
    assertEquals(System.getProperty("java.version"), props.get("java.version"));
    assertEquals(System.getProperty("java.vm.name"), props.get("java.vm.name"));
    // Assumes the test does not run on an IBM JVM.
    assertFalse(jvm.isIBM());
  }

  @Test
  public void aJavaThatDoesNotRunGivesNoProperties() {
    JavaVM jvm = new JavaExeJVM(new File("no-such-dir", "java").getPath());

    // An executable that cannot run gives an empty map, not a map of empty values.
    assertTrue(jvm.getVersionProperties().isEmpty());
  }
}
