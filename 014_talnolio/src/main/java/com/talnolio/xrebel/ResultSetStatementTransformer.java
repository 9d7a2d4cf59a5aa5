package com.talnolio.xrebel;

import com.talnolio.xrebel.sql.helper.ResultSetSpyHelper;

/**
 * Patches every eligible method of result set classes, so the empty method list is never
 * consulted.
 */
public class ResultSetStatementTransformer extends JdbcSpyTransformer {
  public ResultSetStatementTransformer(String[] classes, boolean needHierarchy) throws ClassNotFoundException {
    super(new Class<?>[]{loadSystemClass("java.sql.ResultSet")}, classes, new String[]{}, ResultSetSpyHelper.class, needHierarchy, SpyType.ResultSet);
  }

  @Override
  protected boolean isInvalidName(String name) {
    return true;
  }
}
