/*
 * Three constants, bundled, file and ui, with ordinals 0, 1 and 2 in declaration order.
 */
package com.talnolio.xrebel;

public enum ConfigSource2 {
  bundled,
  file,
  ui;
}
