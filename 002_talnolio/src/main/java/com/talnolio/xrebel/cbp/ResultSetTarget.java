/*
 * Configures the JDBC spy processor for ResultSet implementations, passing the given interfaces,
 * an empty name list, ActivityGuard and the ResultSet spy kind.
 */
package com.talnolio.xrebel.cbp;

import com.talnolio.xrebel.helper.ActivityGuard;

import java.sql.ResultSet;

/**
 * Targets {@link ResultSet} implementations.
 */
public class ResultSetTarget extends JdbcSpyProcessor {

  public ResultSetTarget(String[] interfaces, boolean showSql) {
    super(new Class<?>[] { ResultSet.class }, interfaces, new String[0], ActivityGuard.class, showSql, SpyKind.ResultSet);
  }
  
  @Override
  protected boolean isInvalidName(String className) {
    // Every class name is reported invalid, null included, since the argument is never read.
    return true;
  }
 
}
