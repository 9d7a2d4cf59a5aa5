/*
 * A captured query's text, both raw and formatted for display.
 */
package com.talnolio.xrebel;

public interface QueryInfo {

  String getFormattedStatement();

  String getStatement();

}
