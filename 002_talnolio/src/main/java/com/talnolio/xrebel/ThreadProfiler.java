/*
 * Builds a call tree of named timed sections and logs it periodically, with optional thread dumps.
 * start adds a node for the name under the thread's current node and pushes it onto a thread-local
 * stack; stop adds the elapsed nanoseconds and one invocation to that node, then pops it. All
 * threads share one tree rooted at rootNode, which init creates together with a daemon logger
 * thread and a shutdown hook as the settings require. Reports print the tree by depth and a flat
 * view that merges nodes with equal names.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.logging.LogWriterThread;
import com.talnolio.xrebel.logging.RebelLogger;
import com.talnolio.xrebel.logging.ThrowableFormatter;
import com.talnolio.xrebel.logging.XRebelLog;
import com.talnolio.xrebel.sdk.PerformanceMonitor;
import com.talnolio.xrebel.sdk.SecurityController;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ThreadProfiler implements PerformanceMonitor {

  private final static RebelLogger log = RebelLogger.create("Core-Perf");

  /**
   * Orders nodes by ascending time, so the longest-running entries print last.
   */
  private static final class NodeTimeComparator implements Comparator {

    public int compareTime(ProfileNode n1, ProfileNode n2) {
      return new Long(n1.time).compareTo(n2.time);
    }

    public int compare(Object o1, Object o2) {
      return compareTime((ProfileNode) o1, (ProfileNode) o2);
    }
  }

  /**
   * One node per distinct name under a parent; time is the summed nanoseconds spent inside it,
   * children included.
   */
  private static final class ProfileNode {
    final String name;
    int invocations = 0;
    long time = 0;
    /**
     * A concurrent map, because threads share the tree and may add children to the same node.
     */
    final Map<String, ProfileNode> children = new ConcurrentHashMap<String, ProfileNode>(1, 0.75f, 1);

    ProfileNode(final String name) {
      this.name = name;
    }

    /**
     * Walks the subtree and adds each node's invocations and self time to the entry for its name
     * in reported; self time is its own time minus its direct children's. For example, a node with
     * 10 ms and children of 3 ms and 4 ms contributes 3 ms.
     */
    void accumulate(final Map<String, ProfileNode> reported) {
      long children = 0;
      for (final ProfileNode child : this.children.values()) {
        children += child.time;
        child.accumulate(reported);
      }
      ProfileNode r = reported.get(this.name);
      if (r == null) {
        r = new ProfileNode(this.name);
        reported.put(this.name, r);
      }
      r.invocations += this.invocations;
      r.time += this.time - children;
    }

    /**
     * Flat view: the same name at different depths merges into one line, sorted by self time.
     */
    String flatReport() {
      final StringBuffer sb = new StringBuffer();
      final Map reported = new HashMap();
      accumulate(reported);
      final List values = new ArrayList(reported.values());
      Collections.sort(values, new NodeTimeComparator());
      final Iterator it = values.iterator();
      while (it.hasNext()) {
        final ProfileNode node = (ProfileNode) it.next();
        sb.append(node.report(0));
      }
      return sb.toString();
    }

    /**
     * Prints this node, then its children sorted by time, each child indented three more columns;
     * dividing nanoseconds by 1,000,000 shows milliseconds.
     */
    String report(final int level) {
      final StringBuffer sb = new StringBuffer();
      sb.append(indent(level)).append(this.name).append(": invs = ").append(this.invocations).append(", time = ").append(
          this.time / 1000000.0);
      sb.append("\n");
      // Takes a snapshot of the children before sorting.
      final Iterator it = new ArrayList<ProfileNode>(this.children.values()).iterator();
      final List children = new ArrayList();
      while (it.hasNext()) {
        children.add(it.next());
      }
      Collections.sort(children, new NodeTimeComparator());
      final Iterator childIt = children.iterator();
      while (childIt.hasNext()) {
        final ProfileNode child = (ProfileNode) childIt.next();
        sb.append(child.report(level + 3));
      }
      return sb.toString();
    }
  }

  // tree prefix for a report line at the given depth
  private static String indent(final int level) {
    // Builds level characters: '|' every third column up to level-4, '+' at level-3, '-' after
    // that. Level 0 gives an empty string, level 3 gives "+--" and level 6 gives "|  +--".
    final int i = level;
    final char[] chars = new char[i];
    for (int p = 0; p < chars.length; p++) {
      if (p <= level - 4) {
        chars[p] = p % 3 == 0 ? '|' : ' ';
      } else if (p <= level - 3) {
        chars[p] = '+';
      } else {
        chars[p] = '-';
      }
    }
    return new String(chars);
  }

  /**
   * Each thread keeps its own stack of open nodes, newest first; initialValue gives every thread
   * an empty list on first use.
   */
  private static final ThreadLocal<LinkedList<ProfileNode>> callStacks = new ThreadLocal() {
    protected LinkedList<ProfileNode> newList() {
      return new LinkedList<ProfileNode>();
    }

    protected Object initialValue() {
      return newList();
    }
  };

  private static long startTime;
  private static ProfileNode rootNode;

  /**
   * With no open section on this thread, new sections attach to the shared root.
   */
  private static ProfileNode currentNode() {
    final LinkedList list = callStacks.get();
    if (list.size() == 0) {
      return rootNode;
    } else {
      return (ProfileNode) list.getFirst();
    }
  }

  private static void pushNode(final ProfileNode node) {
    final LinkedList list = callStacks.get();
    list.addFirst(node);
  }

  private static void popNode() {
    final LinkedList list = callStacks.get();
    // Popping an empty stack does nothing.
    if (list.size() > 0) {
      list.removeFirst();
    }
  }

  private ProfileNode node;

  /**
   * Set at class load, so the first interval dump waits a full interval.
   */
  private static volatile long lastDumpTime = System.currentTimeMillis();
  private static PerformanceSettings settings;
  private static Method threadDumpMethod;

  public static void init(PerformanceSettings settings) {
    ThreadProfiler.settings = settings;
    // The tree and timer exist only when some output is requested; otherwise the tree, start time
    // and dump method are cleared.
    if (settings.methodStats || settings.dumpOnShutdown || settings.threadDumpInterval > 0 || settings.stallDumps) {
      rootNode = new ProfileNode("/");
      startTime = System.nanoTime();
      // dumpOnShutdown alone needs only the hook, not the logger thread.
      if (settings.methodStats || settings.threadDumpInterval > 0 || settings.stallDumps) {
        startLoggerThread();
      }
      if (settings.dumpOnShutdown) {
        addShutdownDump();
      }
      // Must run after rootNode is set, because findDumpMethod checks it.
      threadDumpMethod = findDumpMethod();
    } else {
      rootNode = null;
      startTime = 0L;
      threadDumpMethod = null;
    }
  }

  private static void startLoggerThread() {
    final Thread thread = new Thread() {
      public void run() {
        while (true) {
          try {
            // Wakes every 5 seconds; an interrupt only cuts the sleep short, the loop never exits,
            // and daemon status stops it from keeping the JVM alive.
            Thread.sleep(5000);
          } catch (final InterruptedException e) {
          }

          if (settings.methodStats) {
            dumpStats();
          }
          if (settings.threadDumpInterval > 0) {
            dumpThreads();
          }
          // Dumps when LogWriterThread has recorded no activity for more than 50,000 ms.
          if (settings.stallDumps && (LogWriterThread.getLastActivity() + 50000 < System.currentTimeMillis())) {
            dumpThreads();
          }
        }
      }
    };
    thread.setName("XRebel performance logger");
    thread.setDaemon(true);
    thread.start();
  }

  private static Method findDumpMethod() {
    // Looks the method up by reflection on the runtime class of the platform ThreadMXBean; any
    // failure is logged at trace level and null is returned, which selects the
    // Thread.getAllStackTraces path in dumpThreads.
    if (rootNode != null && (settings.threadDumpInterval > 0 || settings.stallDumps)) {
      try {
        final Class threadMxBeanClass = ManagementFactory.getThreadMXBean().getClass();
        // The two booleans ask for locked monitors and locked synchronizers; both are passed as
        // true.
        final Method method = threadMxBeanClass.getMethod("dumpAllThreads", boolean.class, boolean.class);
        method.setAccessible(true);
        log.info("Dumping threads with MBean");
        return method;
      } catch (final Throwable t) {
        log.trace(t.getMessage(), t);
      }
    }
    return null;
  }

  private static void addShutdownDump() {
    final Runtime runtime = Runtime.getRuntime();
    runtime.addShutdownHook(new Thread() {
      public void run() {
        dumpStats();
      }
    });
  }

  private static void dumpThreads() {
    // Throttles dumps to one per threadDumpInterval ms; with an interval of 0 it passes whenever
    // the clock has moved, so stall dumps are limited only by the 5-second loop.
    if (lastDumpTime + settings.threadDumpInterval < System.currentTimeMillis()) {
      try {
        // The security manager is re-enabled in finally, even when the dump throws.
        SecurityController.disableSecurityManager();
        // Stamped before collecting, so the "collected in" figure measures the dump itself.
        lastDumpTime = System.currentTimeMillis();
        if (threadDumpMethod != null) {
          final ThreadInfo[] threadInfos = //
          (ThreadInfo[]) threadDumpMethod.invoke(ManagementFactory.getThreadMXBean(), new Object[] { Boolean.TRUE, Boolean.TRUE });
          final long after = System.currentTimeMillis();
          log.info("Info collected in " + (after - lastDumpTime) + "ms");
          for (int e = 0; e < threadInfos.length; e++) {
            final ThreadInfo ti = threadInfos[e];
            if (ti != null) {
              log.info("$Thread: " + ti.getThreadName());
              final StackTraceElement[] trace = ti.getStackTrace();
              for (int s = 0; s < trace.length; s++) {
                log.info("$\tat " + trace[s]);
              }
            }
          }
        } else {
          final Map threads = Thread.getAllStackTraces();
          final Set keys = threads.keySet();
          final Iterator it = keys.iterator();
          while (it.hasNext()) {
            final Thread thread = (Thread) it.next();
            final String name = thread.getName();
            log.info("$Thread: " + name);
            final StackTraceElement[] stack = (StackTraceElement[]) threads.get(thread);
            for (int s = 0; s < stack.length; s++) {
              log.info("$\tat " + stack[s]);
            }
          }
        }
        // Refreshing activity holds off the next stall dump for another 50 seconds.
        LogWriterThread.touchActivity();
      } catch (final Exception e) {
        log.info("Problem on stack dumping: " + e.getMessage(), e);
      } finally {
        SecurityController.enableSecurityManager();
      }
    }
  }

  private static void dumpStats() {
    // The root's time is the wall time since init, so its flat-view self time is that span minus
    // time spent in its top-level children.
    rootNode.time = System.nanoTime() - startTime;
    log.info("===========================================================");
    log.info("=======================  Methods  =========================");
    log.info(rootNode.report(0));
    log.info("====================  Methods (flat) ======================");
    log.info(rootNode.flatReport());
    log.info("===========================================================");
  }

  private ProfileNode getChild(final ProfileNode node, final String name) {
    ProfileNode child = node.children.get(name);
    // assume mostly single-thread use but multithreaded possible
    if (child == null) {
      child = new ProfileNode(name);
      node.children.put(name, child);
    }
    return child;
  }

  /**
   * Set to -1 once the section is stopped.
   */
  private long startNanos;

  /**
   * Construction opens the section: it records the start time, finds or creates the child node and
   * makes it current for this thread.
   */
  private ThreadProfiler(final ProfileNode parent, final String name) {
    this.startNanos = System.nanoTime();
    this.node = getChild(parent, name);
    pushNode(this.node);
  }

  public void stop() {
    // A second stop on the same instance is ignored, so the node is counted and the stack popped
    // only once.
    if (this.startNanos == -1) {
      return;
    }
    this.node.invocations++;
    this.node.time += System.nanoTime() - this.startNanos;
    this.startNanos = -1;
    // Removes the stack's head, which is this node only if sections on this thread stop in reverse
    // order of starting.
    popNode();
  }

  /**
   * Returns null when profiling is off, and also prints any Throwable during setup to the XRebel
   * error stream and returns null, so callers must check before calling stop.
   */
  public static ThreadProfiler start(final String name) {
    if (settings == null || !settings.enabled) {
      return null;
    }
    try {
      final ProfileNode node = currentNode();
      return new ThreadProfiler(node, name);
    } catch (final Throwable t) {
      XRebelLog.getErrStream().print(ThrowableFormatter.formatThrowable(t));
      return null;
    }
  }
}
