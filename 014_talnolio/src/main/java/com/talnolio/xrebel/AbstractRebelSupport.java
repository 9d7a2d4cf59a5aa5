/*
 * Abstract subclass of RebelSupport that adds only a protected no-argument constructor.
 */
package com.talnolio.xrebel;

public abstract class AbstractRebelSupport extends RebelSupport {

  protected AbstractRebelSupport() {
  }

}
