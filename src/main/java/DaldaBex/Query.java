/*
 * Base class for queries as the planner handles them. It holds the context, select list, source
 * table, grouping and joins in protected fields that subclasses fill.
 */
package DaldaBex;

import java.util.ArrayList;
import java.util.List;

// A query as the planner sees it
public abstract class Query implements Cloneable {
  protected QueryContext context;
  protected ExpressionList<SelectItem> columns = new ExpressionList<>();
  protected TableRef from;
  protected List<Operand> groupBy = new ArrayList<>();
  protected List<TableRef> joins = new ArrayList<>();

  public QueryContext getContext() {
    return context;
  }

  public ExpressionList<SelectItem> getColumns() {
    return columns;
  }

  public TableRef getFrom() {
    return from;
  }

  public List<Operand> getGroupBy() {
    return groupBy;
  }

  public List<TableRef> getJoins() {
    return joins;
  }

  @Override
  public Object clone() {
    try {
      // Object.clone is shallow: the copy shares the columns, groupBy and joins lists with the
      // original, so changing one list changes both.
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      // The class is Cloneable, so this exception cannot occur; it is rethrown unchecked only to
      // satisfy the compiler.
      throw new IllegalStateException(ex);
    }
  }
}
