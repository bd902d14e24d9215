package DaldaBex;

public class ExpressionCursor implements Cursor {
  private ExpressionNode node;

  public ExpressionCursor() {
  }

  public ExpressionCursor(ExpressionNode node) {
    this.node = node;
  }

  public ExpressionNode getNode() {
    return node;
  }
}
