/*
 * Empty marker interface that PatchOnceHelper adds to a class it patches.
 */
package com.talnolio.xrebel.util.cbp;

public interface AlreadyPatched {
}
