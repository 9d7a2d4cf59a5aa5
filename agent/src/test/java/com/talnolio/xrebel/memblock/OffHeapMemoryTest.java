package com.talnolio.xrebel.memblock;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.memblock.unsafe.MemContext;
import com.talnolio.xrebel.memblock.unsafe.UnsafeMemManager;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The off-heap store that session snapshots are kept in. Blocks of a child
 * manager count against the root's hard limit, and a block read back from a stream lands in
 * the manager set for the reading thread.
 */
public class OffHeapMemoryTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private UnsafeMemManager root;

  private UnsafeMemManager newRoot() throws Exception {
    Properties props = new Properties();
    // The hard limit is 1 MB, 1048576 bytes. A 512 KB block fits under it; 600 KB more would not.
    props.setProperty("xrebel.offheap.hard_limit_mb", "1");
    props.setProperty("xrebel.offheap.soft_limit_mb", "-1");
    RebelConfiguration conf = new RebelConfiguration(props::getProperty, tmp.newFolder("metadata"));
    return new UnsafeMemManager(conf, () -> -1L);
  }

  @After
  public void tearDown() {
    // MemContext holds the manager set for this thread. It is cleared so a manager set in one test
    // cannot reach the next test run on the same thread.
    MemContext.clear();
    if (root != null) {
      // The root is freed even when a test fails, so its off-heap memory is released.
      root.free();
    }
  }

  @Test
  public void childBlocksCountAgainstTheRootLimit() throws Exception {
    root = newRoot();
    MemManager child = root.createChild();
    MemBlock block = child.allocate(512 * 1024);
    block.putLong(8, 42L);
    block.writeFrom(new int[] {1, 2, 3}, 16, 3);
    int[] back = new int[3];
    block.readInto(back, 16, 3);
    assertArrayEquals(new int[] {1, 2, 3}, back);
    assertEquals(42L, block.getLong(8));
    // A child's 524288 bytes are counted at the root.
    assertEquals(512 * 1024, root.getAllocated());

    try {
      // 524288 + 614400 = 1138688 bytes, which is over the root's 1048576.
      child.allocate(600 * 1024);
      fail("allocation over the 1 MB hard limit of the root");
    } catch (OutOfMemoryError expected) {
    }

    MemBlock grown = block.resize(1000);
    assertEquals(42L, grown.getLong(8));
    // The root counts 1000 bytes, not 524288 + 1000, so the old block's bytes were released by the
    // resize. The long at offset 8 was carried over.
    assertEquals(1000, root.getAllocated());
    child.free();
    assertEquals(0, root.getAllocated());
    try {
      // Freeing the child frees its blocks, and reading a freed block throws
      // IllegalStateException.
      grown.getInt(0);
      fail("freed block was read");
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void blockReadFromStreamBelongsToTheThreadsManager() throws Exception {
    root = newRoot();
    MemBlock block = root.allocate(64);
    // Offset 60 holds the last int of the 64-byte block, bytes 60 to 63.
    block.putInt(60, 7);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(block);
    out.close();

    UnsafeMemManager reader = root.createChild();
    // The block deserialized below is allocated from the manager set for this thread.
    MemContext.set(reader);
    MemBlock copy = (MemBlock) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals(7, copy.getInt(60));
    // The original 64 bytes plus the copy's 64 bytes.
    assertEquals(128, root.getAllocated());
    copy.free();
    assertEquals(64, root.getAllocated());
  }
}
