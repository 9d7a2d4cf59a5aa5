/*
 * Answers whether a class file for a given class name can be found.
 */
package com.talnolio.xrebel.modules;

public interface ClassResourceSource {
    public boolean hasResource(String className);
}
