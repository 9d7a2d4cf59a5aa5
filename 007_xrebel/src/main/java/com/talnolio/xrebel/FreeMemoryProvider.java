/*
 * Reports the free physical memory of the machine.
 */
package com.talnolio.xrebel;

public interface FreeMemoryProvider {
    long getFreePhysicalMemory();
}
