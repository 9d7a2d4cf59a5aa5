/*
 * Groups a slice of an array node's children into one tree entry. The constructor fetches the
 * children for its range from the source once and caches them, so later calls ignore the store
 * argument. Name, depth and parent are derived from the source, and the representation shows the
 * covered index range.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.objgraph.flat.FlatArrayNode;
import com.talnolio.xrebel.objgraph.flat.FlatValueStore;
import com.talnolio.xrebel.og.flat.newrepr.FlatRepr;

import java.util.List;

// a page of 10 consecutive children of a larger node
public class PageNode
  implements FlatEntry
{
  private final FlatArrayNode source;
  public final int page;
  private final int from;
  private final int to;
  private long size;
  private long bytes;
  private final List<EntryRef> entries;
  
  public PageNode(FlatArrayNode source, int page, int length, FlatValueStore store)
  {
    this.source = source;
    this.page = page;
    from = (page * 10);
    // The last page is cut at length: page 2 of a 23-element array covers 20 up to 23 exclusive,
    // shown as [20..22].
    to = Math.min(from + 10, length);
    size = 0L;
    
    entries = source.getEntries(from, to, store);
    for (EntryRef e : entries) {
      size += e.parent.getSize();
      bytes += e.size;
    }
  }
  
  @Override
  public String getName()
  {
    return source.getName() + "/p" + page;
  }
  
  @Override
  public FlatEntry getParent()
  {
    return source;
  }
  
  @Override
  public int getDepth()
  {
    return source.getDepth() + 1;
  }
  
  @Override
  public FlatRepr getRepr()
  {
    return new StringRepr("[" + from + ".." + (to - 1) + "]");
  }
  
  @Override
  public long getSize()
  {
    return size;
  }
  
  public long getBytes() {
    return bytes;
  }
  
  @Override
  public List<EntryRef> getEntries(FlatValueStore store)
  {
    return entries;
  }
  
  @Override
  public int getChildCount()
  {
    return entries.size();
  }
  
  public static boolean exceedsPageLimit(int length) {
    // Paging applies only above one and a half pages: length 16 gives true, 15 gives false.
    return length > 10 * 1.5D;
  }
  
  public static int toPageIndex(int childIndex) {
    // Integer division: child 23 lands on page 2.
    return childIndex / 10;
  }
}
