/*
 * Combines write access from Sink with read access from Source in one type.
 */
package com.talnolio.xrebel.sdk.collectors;

public interface Collector<E> extends Sink<E>, Source<E> {

}
