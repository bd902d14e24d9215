/*
 * An ordered list of items that is itself an expression. Added nodes take the list as their
 * parent, only Expression items count as children, and evaluating yields a list of the child
 * values in order.
 */
package DaldaBex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExpressionList<T> extends Expression implements Iterable<T> {
  private final List<T> items = new ArrayList<>();

  public ExpressionList() {
  }

  public ExpressionList(String name, ExpressionNode parent, boolean flag) {
    // The name and flag are not kept; only the parent is set.
    setParent(parent);
  }

  public int size() {
    return items.size();
  }

  public T get(int index) {
    return items.get(index);
  }

  public boolean add(T item) {
    // Only ExpressionNode items are reparented; other items are stored unchanged.
    if (item instanceof ExpressionNode) {
      ((ExpressionNode) item).setParent(this);
    }
    return items.add(item);
  }

  @Override
  public Iterator<T> iterator() {
    return items.iterator();
  }

  @Override
  public List<Expression> getChildren() {
    List<Expression> children = new ArrayList<>();
    for (T item : items) {
      // Non-Expression items are skipped here, so they also drop out of evaluate, isValid and the
      // constant and reference checks.
      if (item instanceof Expression) {
        children.add((Expression) item);
      }
    }
    return children;
  }

  @Override
  public Object evaluate(EvaluationContext ctx, InputRow row) throws Exception {
    List<Object> values = new ArrayList<>();
    for (Expression child : getChildren()) {
      values.add(child.evaluate(ctx, row));
    }
    return values;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (T item : items) {
      // Items are joined with a comma and a space, e.g. a, b, c; an empty list gives an empty
      // string.
      sb.append(sb.length() > 0 ? ", " : "").append(item);
    }
    return sb.toString();
  }
}
