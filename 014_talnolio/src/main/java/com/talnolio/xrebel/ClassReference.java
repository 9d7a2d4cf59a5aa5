/*
 * Holds one Class object, set once by the package-private constructor.
 */
package com.talnolio.xrebel;

public class ClassReference {

    private Class type;

    ClassReference(Class type) {
        this.type = type;
    }
}
