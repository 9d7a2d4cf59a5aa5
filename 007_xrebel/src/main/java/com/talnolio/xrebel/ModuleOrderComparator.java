/*
 * Sorts ordered modules ascending by getOrder() through one shared, stateless INSTANCE; for
 * example, orders 1 and 5 compare as -4, so the module with order 1 comes first.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;

import java.util.Comparator;

public class ModuleOrderComparator
  implements Comparator<OrderedCoreModule>
{
  public static final ModuleOrderComparator INSTANCE = new ModuleOrderComparator();

  public int compareByOrder(OrderedCoreModule x, OrderedCoreModule y) {
    return x.getOrder() - y.getOrder();
  }

  @Override
  public int compare(OrderedCoreModule x, OrderedCoreModule y) {
    return compareByOrder(x, y);
  }
}
