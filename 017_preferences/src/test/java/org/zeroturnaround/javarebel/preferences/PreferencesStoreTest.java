package org.zeroturnaround.javarebel.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreferencesStoreTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs in a second JVM: prints two values and writes one through its own factory instance. */
  public static void main(String[] args) {
    // Runs in a separate JVM, so it sees only what the parent process wrote to the file in dir.
    Preferences prefs = PreferencesFactory.getInstance(new File(args[0]));
    System.out.print(prefs.get("mode") + "," + prefs.getInt("count", -1));
    prefs.put("child", "seen");
  }

  private static String runOtherProcess(File dir) throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        PreferencesStoreTest.class.getName(), dir.getPath()).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream in = p.getInputStream();
    // Reading all output before waitFor keeps the child from blocking on a full pipe.
    FileStore.copy(in, out);
    assertEquals(0, p.waitFor());
    return out.toString("UTF-8");
  }

  @Test
  public void valuesAreSharedBetweenProcessesAndRecoveredFromBackup() throws Exception {
    File dir = tmp.newFolder("meta");
    Preferences prefs = PreferencesFactory.getInstance(dir);
    prefs.putInt("count", 3);
    // Operations apply in order: remove then putInt leaves count at 4, not missing.
    prefs.run(new PreferencesTransaction().put("mode", "remote").putLong("time", 42L).remove("count").putInt("count", 4));
    PreferencesSnapshot snapshot = prefs.snapshot();
    // The snapshot was taken before this write, so it still reports 4.
    prefs.putInt("count", 5);
    assertEquals(4, snapshot.getInt("count", 0));
    assertEquals(42L, snapshot.getLong("time", 0));

    assertEquals("remote,5", runOtherProcess(dir));
    // The child's write went to the shared file and is visible to this process.
    assertEquals("seen", prefs.get("child"));

    // A commit cut short after moving the file aside: the partial file goes, the backup comes back.
    File file = new File(dir, "jrebel.prefs");
    File backup = new File(dir, "jrebel.prefs.old");
    assertEquals(true, file.renameTo(backup));
    FileOutputStream partial = new FileOutputStream(file);
    partial.write(new byte[] {1, 2, 3});
    partial.close();
    // The child sees the restored values and removes the backup as it reads.
    assertEquals("remote,5", runOtherProcess(dir));
    assertFalse(backup.exists());
  }

  @Test
  public void storesOnOneFileKeepEachOthersQuickWrites() throws Exception {
    File file = new File(tmp.newFolder("quick"), "quick.prefs");
    FileStore first = new FileStore(file);
    FileStore second = new FileStore(file);
    // Alternating writers: each commit has to merge into the file's current contents, or a stale
    // store would drop the other's key.
    first.runTransaction(new PreferencesTransaction().put("a", "1"));
    second.runTransaction(new PreferencesTransaction().put("b", "2"));
    first.runTransaction(new PreferencesTransaction().put("c", "3"));

    assertTrue(new FileStore(file).read().keySet().containsAll(Arrays.asList("a", "b", "c")));
  }

  @Test
  public void filesInOneDirectoryKeepTheirOwnValues() throws Exception {
    File dir = tmp.newFolder("shared");
    PreferencesFactory.getInstance(dir, "a.prefs").put("key", "a");
    // Stores are told apart by file name, not just by directory.
    assertNull(PreferencesFactory.getInstance(dir, "b.prefs").get("key"));
  }
}
