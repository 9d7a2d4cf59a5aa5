package com.talnolio.xrebel.sql.parsing;

import com.talnolio.xrebel.bundled.com.foundationdb.sql.StandardException;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.DDLStatementNode;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.DMLModStatementNode;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.FromSubquery;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.FromTable;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.SubqueryNode;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.TableName;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.Visitable;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.Visitor;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Visitor that gathers distinct target and FROM table names in visit order, skipping subqueries.
 * One instance per statement, since names accumulate.
 */
public class TableNameCollector implements Visitor {

  private final List<String> tableNames = new ArrayList<String>();

  @Override
  public Visitable visit(Visitable node) throws StandardException {
    // handle DML modifying statements (UPDATE, INSERT, DELETE) and DDL statements (CREATE, ALTER, DROP etc.)
    if (node instanceof DMLModStatementNode) {
      addTableName(((DMLModStatementNode) node).getTargetTableName());
    } else if (node instanceof DDLStatementNode) {
      addTableName(((DDLStatementNode) node).getObjectName());
    } else if (node instanceof FromTable) {
      FromTable fromTable = (FromTable) node;
      // when alias used (e.g. SELECT * FROM tbl AS tbl2), getTableName will be tbl2, try to find tbl from OrigTableName first
      TableName tableName = fromTable.getOrigTableName();
      if(tableName == null) {
        tableName = fromTable.getTableName();
      }
      addTableName(tableName);
    }
    return node;
  }

  /**
   * @return true if the visitor wants to visit the children of a node before
   *         visiting the node itself, otherwise false
   */
  @Override
  public boolean visitChildrenFirst(Visitable node) {
    return false;
  }

  /**
   * @return true if the visitor wants to stop walking the rest of the query
   *         tree
   */
  @Override
  public boolean stopTraversal() {
    return false;
  }

  /**
   * Called by a visitable node to see if the visitor wants to skip its
   * children. The node still gets visited but its children don't.
   *
   * @param node
   *          a {@code Visitable} node in the query tree
   * @return {@code true} if the visitor wants to skip its children (the node
   *         still gets visited, but not its children); {@code false} otherwise
   * @exception StandardException
   *              an error occurred
   */
  @Override
  public boolean skipChildren(Visitable node) throws StandardException {
    // ignore subqueries (inner SELECT statement)
    return ((node instanceof FromSubquery) || (node instanceof SubqueryNode));
  }

  public List<String> getTableNames() {
    return tableNames;
  }

  private void addTableName(@Nullable TableName tableName) {
    if (tableName != null) {
      String tableNameString = tableName.getTableName();
      // A linear duplicate check keeps first-seen order; lists stay small for a single statement.
      if (!this.tableNames.contains(tableNameString)) {
        this.tableNames.add(tableName.getTableName());
      }
    }
  }
}
