/*
 * Position of one placeholder inside a shared StringBuilder token.
 */
package com.talnolio.xrebel.sql.parsing;

class Placeholder {
  final int index;
  final StringBuilder builder;

  Placeholder(int index, StringBuilder sb) {
    this.index = index;
    this.builder = sb;
  }
}
