/*
 * Holds IN targets, converting column targets to operands and choosing a cursor by target count.
 */
package DaldaBex;

class InFunction extends ExpressionList<Numeric> {

  public InFunction(ExpressionNode parent) {
    super("IN(targets)", parent, true);
  }

  /**
   * Returns operands only if every target is a column ref from the parent's source; any other
   * target yields null, and no targets yields an empty array.
   */
  public Operand[] toTargetArray(ParentQuery parent) {
    Operand[] results = new Operand[size()];
    int i = 0;
    for (Numeric target : this) {
      if ((target instanceof ColumnRef) && ExpressionUtil.sameSource(((ColumnRef)target).getReference().getSource(), parent.getSource())) {
         results[i++] = ((ColumnRef)target).getOperand();
      }
      else {
        return null;
      }
    }

    return results;
  }

  @Override
  public boolean isConstant() {
    return true;
  }

  @Override
  public boolean isSingleReference() {
    // Climbs to the root; a node with no parent answers false, otherwise the root's answer is
    // used.
    ExpressionNode top = this;
    while (top.getParent() != null) {
      top = top.getParent();
    }
    if ((top != this) && top.isSingleReference()) {
      return true;
    }
    return false;
  }

  @Override
  public boolean hasAggregate() {
    for (Expression expr : getChildren()) {
      if (expr.hasAggregate()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Cursor newCursor(boolean forInsert) {
    return size() > 1 ? new ExpressionCursor() : super.newCursor(forInsert);
  }
}
