/*
 * Tree node base holding a parent link. The structural queries fold over getChildren, which is
 * empty here and overridden by containers.
 */
package DaldaBex;

import java.util.List;

public abstract class ExpressionNode {
  private ExpressionNode parent;

  public ExpressionNode getParent() {
    return parent;
  }

  public void setParent(ExpressionNode parent) {
    this.parent = parent;
  }

  public List<Expression> getChildren() {
    return List.of();
  }

  public boolean isConstant() {
    // A node with no children counts as constant.
    for (Expression child : getChildren()) {
      if (!child.isConstant()) {
        return false;
      }
    }
    return true;
  }

  public boolean isSingleReference() {
    for (Expression child : getChildren()) {
      if (!child.isSingleReference() && !child.isConstant()) {
        return false;
      }
    }
    // True only if every child is a reference or a constant and there is at least one child, so a
    // childless node gives false.
    return !getChildren().isEmpty();
  }

  public boolean hasAggregate() {
    for (Expression child : getChildren()) {
      if (child.hasAggregate()) {
        return true;
      }
    }
    return false;
  }

  public Cursor newCursor(boolean forInsert) {
    return new ExpressionCursor();
  }
}
