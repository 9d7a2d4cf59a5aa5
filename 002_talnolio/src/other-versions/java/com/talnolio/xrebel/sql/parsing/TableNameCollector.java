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

/**
 * Traverses syntax tree and collects table names used in the query.
 *
 * WARNING: this class is subject to change (clients should perceive it as a regular Visitor implementation).
 * This class has methods adjusted for FoundationDB sql-parser library
 * and therefore cannot be guaranteed that the current library won't be substituted by a new one.
 */
public class TableNameCollector implements Visitor {

  private final List<String> tableNames = new ArrayList<String>();

  public Visitable visit(Visitable node) throws StandardException {
    // Mod statements and DDL report their target object; FromTable covers tables in FROM clauses.
    if (node instanceof DMLModStatementNode) {
      // insert / update / delete
      addTableName(((DMLModStatementNode)node).getTargetTableName());
    } else if (node instanceof DDLStatementNode) {
      // DDL (barely relates to sql domain)
      addTableName(((DDLStatementNode)node).getObjectName());
    } else if (node instanceof FromTable) {
      FromTable fromTable = (FromTable)node;
      // The original name is preferred so an alias does not replace the real table name.
      TableName originalTableName = fromTable.getOrigTableName();
      if (originalTableName == null) {
        originalTableName = fromTable.getTableName();
      }
      addTableName(originalTableName);
    }

    return node;
  }

  public boolean visitChildrenFirst(Visitable node) {
    return false;
  }

  public boolean stopTraversal() {
    return false;
  }

  public boolean skipChildren(Visitable node) throws StandardException {
    // Children of derived tables in FROM are not visited, so tables inside such subqueries are not
    // collected.
    return node instanceof FromSubquery;
  }

  public List<String> getTableNames() {
    return tableNames;
  }

  private void addTableName(TableName tableName) {
    if (tableName != null) {
      // Only the bare table name is kept, with no schema; duplicates are kept as they appear.
      tableNames.add(tableName.getTableName());
    }

  }

  static List<String> collectTableNames(StatementNode rootNode) throws StandardException {
    TableNameCollector collector = new TableNameCollector();
    rootNode.accept(collector);
    return collector.getTableNames();
  }

}
