package com.talnolio.xrebel;

import com.talnolio.xrebel.sql.analyzer.ParameterRecorder;
import com.talnolio.xrebel.sql.helper.StatementMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Patches the execute, batch and parameter setter methods of statement classes, so the statement spy
 * that the connection registered when the statement was created sees them.
 */
public class StatementSpy extends JdbcSpyTransformer {

  /**
   * Batch methods and getResultSet are patched alongside the execute methods.
   */
  private static final List<String> executeMethodNames = Arrays.asList(
      "execute", "executeQuery", "executeUpdate", "executeBatch", "addBatch", "clearBatch", "getResultSet");

  public StatementSpy(String[] classNames, boolean dynamicApply) throws ClassNotFoundException {
    // All three JDBC statement interfaces are loaded up front; a ClassNotFoundException from
    // loading them fails construction.
    super(new Class<?>[] {loadSystemClass("java.sql.Statement"), loadSystemClass("java.sql.PreparedStatement"), loadSystemClass("java.sql.CallableStatement")},
        classNames, patchedMethodNames(), StatementMonitor.class, dynamicApply, SpyType.Statement);
  }

  private static String[] patchedMethodNames() {
    List<String> names = new ArrayList<String>(executeMethodNames);
    // The parameter setter names from ParameterRecorder are appended, so setters are patched too.
    names.addAll(ParameterRecorder.setMethodNames);
    return names.toArray(new String[names.size()]);
  }
}
