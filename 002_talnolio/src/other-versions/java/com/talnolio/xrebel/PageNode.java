/*
 * A page of at most 10 consecutive entries of a FlatNodeSource, with its entries and sizes
 * computed once at construction. Example: page 2 of 25 entries covers indices 20 to 24 and is
 * labelled "[20..24]".
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.og.flat.FlatContext;
import com.talnolio.xrebel.og.flat.FlatNodeSource;
import com.talnolio.xrebel.og.flat.newrepr.FlatRepr;

import java.util.List;

public class PageNode implements Node {
  private final FlatNodeSource source;
  public final int pageIndex;
  private final int start;
  private final int end;
  /**
   * Sum of the sizes reported by each entry's node; entrySizeSum instead sums the sizes stored on
   * the entries themselves.
   */
  private long size;
  private long entrySizeSum;
  private final List<NodeEntry> entries;

  public PageNode(FlatNodeSource source, int index, int totalCount, FlatContext ctx) {
    this.source = source;
    pageIndex = index;
    start = index * 10;
    // end is exclusive, and the last page is cut off at totalCount.
    end = Math.min(start + 10, totalCount);
    this.size = 0;
    this.entries = source.getEntries(start, end, ctx);
    for (NodeEntry e : entries) {
      this.size += e.node.getSize();
      entrySizeSum += e.size;
    }
  }

  @Override
  public String getPath() {
    return source.getPath() + "/p" + pageIndex;
  }
  
  @Override
  public Node getParent() {
    return source;
  }

  @Override
  public int getDepth() {
    return source.getDepth() + 1;
  }

  @Override
  public FlatRepr getLabel() {
    // Shows an inclusive range, hence end - 1.
    return new StringRepr("[" + start + ".." + (end - 1) + "]");
  }

  @Override
  public long getSize() {
    return size;
  }

  public long getEntrySizeSum() {
    return entrySizeSum;
  }
  
  @Override
  public List<NodeEntry> getEntries(FlatContext ctx) {
    return entries;
  }

  @Override
  public int getEntryCount() {
    return entries.size();
  }

  /**
   * Example: entry 23 is on page 2.
   */
  public static int pageOf(int index) {
    return index / 10;
  }

  public static boolean needsPaging(int totalCount) {
    // Pages only above 15 entries: a list of 15 stays flat, while 16 is split into pages of 10.
    return totalCount > 10 * 1.5;
  }
}
