package com.talnolio.xrebel.collections;

/**
 * An entry of a hash chain that knows the next entry of its chain.
 */
public interface LinkedNode<E> {

  E getNext();
}
