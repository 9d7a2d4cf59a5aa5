package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.BootTimeRetransformTransformer;
import com.talnolio.xrebel.cbp.BytecodeProcessor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A JVM started with the agent as -javaagent runs premain (AgentMain -> AgentStarter ->
 * AgentContext), opens java.base to the agent, shows the banner, writes its log under xrebel.metadata.path with the class
 * transformer registered, loads the plug-ins that xrebel.module.&lt;name&gt; leaves enabled, starts them
 * (the plug-in injector is built and their core modules initialized), and then runs the application.
 */
public class AgentStartTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The application the agent is attached to; it runs a moment, so the agent's log writer (a
   * daemon thread) has written the start-up lines before the JVM ends.
   */
  public static class App {
    public static void main(String[] args) throws InterruptedException {
      System.out.println("application ran");
      System.out.println("java.lang opened to the agent: " + Object.class.getModule().isOpen("java.lang", AgentMain.class.getModule()));
      Thread.sleep(2000);
    }
  }

  @Test
  public void premainRegistersTheTransformerAndLogsUnderTheMetadataDirectory() throws Exception {
    File metadata = tmp.newFolder("metadata");
    File agentJar = agentJar(tmp.newFile("xrebel.jar"));

    AgentProcess p = AgentProcess.run(tmp.getRoot(), "-javaagent:" + agentJar.getAbsolutePath(),
        "-Dxrebel.metadata.path=" + metadata.getAbsolutePath(), "-Dxrebel.module.jdbc=false",
        "-cp", AgentProcess.location(App.class), App.class.getName());

    assertEquals(p.output, 0, p.exitCode);
    assertTrue(p.output, p.output.contains("application ran"));
    assertTrue(p.output, p.output.contains("java.lang opened to the agent: true"));
    assertTrue(p.output, p.output.contains("XRebel: Starting logging to file: " + new File(metadata, "xrebel.log").getAbsolutePath()));
    String log = new String(Files.readAllBytes(new File(metadata, "xrebel.log").toPath()), StandardCharsets.UTF_8);
    assertTrue(log, log.contains("Class transformer registered: com.talnolio.xrebel.bootstrap.ClassTransformer"));
    assertTrue(log, log.contains("Plug-in jdbc is disabled"));
    assertTrue(log, log.contains("Loading plug-in redis"));
    assertTrue(log, log.contains("Plug-ins started"));
    assertFalse(log, log.contains("Plug-ins not started"));
    assertTrue(log, log.contains("XRebel initialization took"));
    // JDK classes loaded before the agent get their plug-ins' processors when the start retransforms them
    // (the class loader integration plug-in installs the transformer that applies them)
    assertTrue(log, log.contains("Class java.lang.Thread transformed by com.talnolio.xrebel.JoinInstrumenter"));
    assertTrue(log, log.contains("Class java.util.concurrent.FutureTask transformed by"));
    // the JDK patches: on JDK 17 SSLSocketFactory keeps its default factory in DefaultFactoryHolder
    assertTrue(log, log.contains("Class javax.net.ssl.SSLSocketFactory transformed by com.talnolio.xrebel.SslTransformsProcessor"));
    assertFalse(log, log.contains("Failed to patch SSLSocketFactory"));
  }

  /**
   * On a retransform, a transformer run after the processors that leaves the class as it is keeps
   * the processors' bytes.
   */
  @Test
  public void retransformKeepsTheProcessorsBytesWhenATransformerMakesNoChange() throws Exception {
    final byte[] processed = { 1, 2, 3 };
    BytecodeProcessor processor = new BytecodeProcessor() {
      public byte[] process(ClassLoader loader, String className, byte[] classfileBuffer) {
        return processed;
      }
    };
    ClassFileTransformer unchanged = new ClassFileTransformer() {
      public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain domain, byte[] buffer) {
        return null;
      }
    };
    BootTimeRetransformTransformer transformer = new BootTimeRetransformTransformer(
        Collections.<Class<?>, List<BytecodeProcessor>>singletonMap(Thread.class, Arrays.asList(processor)),
        Arrays.asList(unchanged));
    assertArrayEquals(processed, transformer.transform(null, "java/lang/Thread", Thread.class, null, new byte[] { 9 }));
  }

  /**
   * A boot-time processor for a class already instrumented keeps the earlier processor for later
   * retransforms.
   */
  @Test
  public void bootTimeProcessorForAnInstrumentedClassKeepsTheEarlierOne() {
    Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { Instrumentation.class }, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
          }
        });
    InstrumentingBoottimeServices services = new InstrumentingBoottimeServices(instrumentation, null, null, null);
    BytecodeProcessor first = new BytecodeProcessor() {
      public byte[] process(ClassLoader loader, String className, byte[] classfileBuffer) {
        return null;
      }
    };
    BytecodeProcessor second = new BytecodeProcessor() {
      public byte[] process(ClassLoader loader, String className, byte[] classfileBuffer) {
        return null;
      }
    };
    services.instrumentClass(SecurityManager.class, first);
    services.addBoottimeCBP(SecurityManager.class, second);
    assertEquals(Arrays.asList(first, second), services.retransformTargets.get(SecurityManager.class));
  }

  /**
   * An agent jar with the dist jar's manifest entries: the agent's classes inside, the relocated
   * libraries on its Class-Path.
   */
  static File agentJar(File jar) throws Exception {
    Manifest manifest = new Manifest();
    Attributes main = manifest.getMainAttributes();
    main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    main.putValue("Premain-Class", AgentMain.class.getName());
    main.putValue("Can-Redefine-Classes", "true");
    main.putValue("Can-Retransform-Classes", "true");
    File bundled = new File(AgentProcess.location(com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory.class));
    main.putValue("Class-Path", bundled.toURI().toURL().toExternalForm());
    // As in the dist jar: the agent's classes are visible to the JDK classes it instruments.
    main.putValue("Boot-Class-Path", jar.getName() + " " + bundled.getAbsolutePath());
    File classes = new File(AgentProcess.location(AgentMain.class));
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
    try {
      add(out, classes, "");
    } finally {
      out.close();
    }
    return jar;
  }

  private static void add(JarOutputStream out, File dir, String prefix) throws Exception {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File f : files) {
      if (f.isDirectory()) {
        add(out, f, prefix + f.getName() + "/");
      } else {
        out.putNextEntry(new JarEntry(prefix + f.getName()));
        Files.copy(f.toPath(), out);
        out.closeEntry();
      }
    }
  }
}
