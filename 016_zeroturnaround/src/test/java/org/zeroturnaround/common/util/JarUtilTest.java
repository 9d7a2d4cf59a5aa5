package org.zeroturnaround.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Test;

public class JarUtilTest {

  @Test
  public void readsTheManifestOfAJar() throws Exception {
    Manifest manifest = new Manifest();
    Attributes main = manifest.getMainAttributes();
    main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    main.put(Attributes.Name.SPECIFICATION_TITLE, "Agent");
    main.put(Attributes.Name.SPECIFICATION_VERSION, "2024.2.1");
    main.put(Attributes.Name.IMPLEMENTATION_VERSION, "202405061230");
    File jar = Files.createTempFile("with-manifest", ".jar").toFile();
    // Writing only the manifest is enough for the JAR to be read.
    new JarOutputStream(new FileOutputStream(jar), manifest).close();

    assertEquals("Agent", JarUtil.getJarSpecificationTitle(jar));
    assertEquals("2024.2.1", JarUtil.getJarSpecificationVersion(jar).toString());
    // The implementation version is a yyyyMMddHHmm stamp: 202405061230 reads as 2024-05-06 12:30.
    assertEquals("2024-05-06 12:30",
        JarUtil.jrebelBuildTimestamp2HumanView(JarUtil.getJarImplementationVersionString(jar)));
  }

  @Test
  public void aJarWithoutManifestHasVersionZero() throws Exception {
    File jar = Files.createTempFile("no-manifest", ".jar").toFile();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new ZipEntry("a.txt"));
    }

    assertNull(JarUtil.getJarSpecificationTitle(jar));
    // A JAR with no manifest gives a null title and version 0.0.0, not an exception.
    assertEquals("0.0.0", JarUtil.getJarSpecificationVersion(jar).toString());
  }
}
