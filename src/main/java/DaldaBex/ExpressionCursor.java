package DaldaBex;

// A cursor over the values of several target expressions
public class ExpressionCursor implements Cursor {
}
