/*
 * Raw comparator that sorts OrderedCoreModule instances by ascending getOrder value, so orders 2
 * and 7 give -5 and put 2 first; compare casts both arguments, so any other element type raises
 * ClassCastException.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;

import java.util.Comparator;

public class ModuleOrderComparator implements Comparator {

    public static final ModuleOrderComparator INSTANCE = new ModuleOrderComparator();


    public int compareOrder(OrderedCoreModule o1, OrderedCoreModule o2) {
      return o1.getOrder() - o2.getOrder();
    }
    
    @Override
    public int compare(Object o1, Object o2) {
      return compareOrder((OrderedCoreModule) o1, (OrderedCoreModule) o2);
    }

  }
