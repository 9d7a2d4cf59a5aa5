/*
 * Records where a placeholder sits inside one SQL token builder.
 */
package com.talnolio.xrebel;

class Placeholder {
  final int index;
  final StringBuilder builder;

  Placeholder(int index, StringBuilder builder) {
    this.index = index;
    this.builder = builder;
  }
}
