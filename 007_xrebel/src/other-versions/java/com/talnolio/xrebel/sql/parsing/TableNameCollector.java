/*
 * Walks a parsed statement tree with the bundled parser's Visitor and gathers table names in visit
 * order, keeping duplicates. It collects the target of data-changing statements, the object of DDL
 * statements and each table in a FROM clause. Parents are visited before their children, and
 * traversal never stops early. The contents of FROM subqueries are skipped.
 */
package com.talnolio.xrebel.sql.parsing;

import com.talnolio.xrebel.bundled.com.foundationdb.sql.StandardException;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.DDLStatementNode;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.DMLModStatementNode;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.FromSubquery;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.FromTable;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.StatementNode;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.TableName;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.Visitable;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.Visitor;

import java.util.ArrayList;
import java.util.List;

public class TableNameCollector implements Visitor {

  private final List<String> tableNames = new ArrayList<String>();

  @Override
  public Visitable visit(Visitable node) throws StandardException {
    if (node instanceof DMLModStatementNode) {
      DMLModStatementNode n = (DMLModStatementNode) node;
      addTableName(n.getTargetTableName());
    } else if (node instanceof DDLStatementNode) {
      DDLStatementNode n = (DDLStatementNode) node;
      addTableName(n.getObjectName());
    } else if (node instanceof FromTable) {
      FromTable n = (FromTable) node;
      // Prefers the original table name and falls back to getTableName when none is set.
      TableName tableName = n.getOrigTableName();
      if (tableName == null) {
        tableName = n.getTableName();
      }
      addTableName(tableName);
    }
    return node;
  }

  @Override
  public boolean visitChildrenFirst(Visitable v) {
    return false;
  }

  @Override
  public boolean stopTraversal() {
    return false;
  }

  @Override
  public boolean skipChildren(Visitable v) throws StandardException {
    // Tables referenced only inside a FROM subquery are therefore not collected.
    return v instanceof FromSubquery;
  }

  public List<String> getTableNames() {
    return tableNames;
  }

  private void addTableName(TableName n) {
    if (n != null) {
      tableNames.add(n.getTableName());
    }
  }

  /**
   * Uses a new collector for each statement, so no names carry over between parses. A
   * StandardException propagates to doParse, which records the parse as failed.
   */
  static List<String> collectTableNames(StatementNode node) throws StandardException {
    TableNameCollector tnc = new TableNameCollector();
    node.accept(tnc);
    return tnc.getTableNames();
  }
}
