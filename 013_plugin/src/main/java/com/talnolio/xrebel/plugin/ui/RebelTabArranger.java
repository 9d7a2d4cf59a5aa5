/*
 * Moves the tab titled "XRebel" in a CTabFolder so that it sits right after the tab titled
 * "JRebel". arrange queues the work on the display thread with asyncExec, and the runnable walks
 * up from the given control to the nearest CTabFolder. A move inserts a new ImmutableImageItem at
 * the target index, hands it the old text, image and control, and disposes the old item. An
 * SWTException during this is logged and the order is left as it is.
 */
package com.talnolio.xrebel.plugin.ui;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public final class RebelTabArranger {
  
  /**
   * Its image is set once through super.setImage, and later setImage calls do nothing, so the tab
   * keeps the icon it was built with.
   */
  private static class ImmutableImageItem extends CTabItem {

    public ImmutableImageItem(CTabFolder folder, int style, int position, Image image) {
      super(folder, style, position);
      super.setImage(image);
    }
    
    @Override
    public final void setImage(Image image) {
      // image is fixed at construction, later changes are ignored
    }
  }

  private static class AsyncRebelTabArranger implements Runnable {
    
    private static final Logger log = LoggerFactory.getInstance(AsyncRebelTabArranger.class);
    private final Control rebelTabControl;
    
    private AsyncRebelTabArranger(Control rebelTabControl) {
      this.rebelTabControl = rebelTabControl;
    }
    
    @Override
    public void run() {
      try {
        CTabFolder folder = getFolder(rebelTabControl);
        if (folder == null) return;
        
        CTabItem[] tabs = folder.getItems();
        if (tabs == null) return;
        
        final int xrebelIndex = findTabIndex(tabs, "XRebel");
        final int jrebelIndex = findTabIndex(tabs, "JRebel");
        
        // if either of indices is not visible (i.e. -1) then there is nothing to do
        if (xrebelIndex != -1 && jrebelIndex != -1 && xrebelIndex != jrebelIndex + 1) {
          // recreate the tabs between the JRebel and XRebel tabs with immutable images before moving
          for (int i = Math.min(xrebelIndex, jrebelIndex) + 1; i <= Math.max(xrebelIndex, jrebelIndex); i++) {
            // Each tab in the range is rebuilt in place: inserting at i+1 and then disposing the
            // item at i leaves the new item at i. With JRebel at 1 and XRebel at 4, tabs 2, 3 and
            // 4 are rebuilt, which covers every tab whose index shifts in the move.
            makeTabImageImmutable(folder, i);
          }
          // With JRebel at 1 and XRebel at 4, the new item goes in at 2 and the old XRebel, now at
          // 5, is disposed. With XRebel at 1 and JRebel at 3, the new item goes in at 4, and
          // disposing index 1 leaves it at 3.
          moveTab(folder, xrebelIndex, jrebelIndex + 1);
        } 
      } catch (SWTException e) {
        log.error("Rebel tab ordering failed", e);
      }
    }

    private static CTabFolder getFolder(Control source) {
      // Returns the nearest CTabFolder ancestor, or null if there is none, and run then stops.
      for (Control anscetor = source; anscetor != null; anscetor = anscetor.getParent()) {
        if (anscetor instanceof CTabFolder) {
          return (CTabFolder) anscetor;
        }
      }
      return null;
    }

    private static int findTabIndex(CTabItem[] tabs, String tabName) {
      // Matches the exact tab text and returns the first hit, or -1 if there is none.
      for (int index = 0; tabs != null && tabs.length > index; index++) {
        if (tabName.equals(tabs[index].getText())) {
          return index;
        }
      }
      return -1;
    }

    private static void moveTab(CTabFolder folder, int oldPosition, int newPosition) {
      // The old item is fetched before the insert, so the reference stays right even though the
      // insert shifts later indices.
      CTabItem oldItem = folder.getItem(oldPosition);
      CTabItem newItem = new ImmutableImageItem(folder, oldItem.getStyle(), newPosition, oldItem.getImage());
      newItem.setText(oldItem.getText());
      Control content = oldItem.getControl();
      // The content is detached first, so when the old item is disposed it is attached only to the
      // new item.
      oldItem.setControl(null);
      newItem.setControl(content);
      oldItem.dispose();
    }
    
    private static void makeTabImageImmutable(CTabFolder folder, int tabPosition) {
      moveTab(folder, tabPosition, tabPosition + 1);
    }
    
  }
  
  private RebelTabArranger() {
  }
  
  /**
   * Arranges XRebel tab next to JRebel tab if JRebel tab is visible.
   * @param rebelTabControl some control belonging to XRebel tab
   */
  public static void arrange(Control rebelTabControl) {
    IWorkbench workbench = PlatformUI.getWorkbench();
    AsyncRebelTabArranger instance = new AsyncRebelTabArranger(rebelTabControl);
    // The arrangement runs later on the display thread, not inside the caller.
    workbench.getDisplay().asyncExec(instance);
  }
}
