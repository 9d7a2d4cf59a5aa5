/*
 * Orders OrderedCoreModule instances ascending by getOrder(); compare casts its raw Object
 * arguments, so arguments of another type throw ClassCastException.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;

import java.util.Comparator;

public class OrderedModuleComparator implements Comparator { 

	public static final OrderedModuleComparator INSTANCE = new OrderedModuleComparator();
	
	public int compareOrder(OrderedCoreModule m1, OrderedCoreModule m2) {
		return m1.getOrder() - m2.getOrder();
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareOrder((OrderedCoreModule) o1, (OrderedCoreModule) o2);
	}
}
