/*
 * Configures the shared JdbcSpyTransformer for the java.sql.ResultSet hierarchy and the given
 * classes, with ActivityMonitor as the helper class. Every method name is accepted by
 * isPatchedMethod.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.helper.ActivityMonitor;

public class ResultSetStatementTransformer extends JdbcSpyTransformer {
  public ResultSetStatementTransformer(String[] classes, boolean needHierarchy) throws ClassNotFoundException {
    super(new Class<?>[]{loadSystemClass("java.sql.ResultSet")}, classes, new String[]{}, ActivityMonitor.class, needHierarchy, SpyType.ResultSet);
  }

  @Override
  protected boolean isPatchedMethod(String name) {
    return true;
  }
}
