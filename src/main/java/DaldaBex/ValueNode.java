/*
 * Abstract node exposing type name and id, text and span.
 */
package DaldaBex;

abstract class ValueNode {
  public abstract String getType();

  public abstract String getText();

  public abstract int getTypeId();

  public abstract TextPosition getStart();

  public abstract TextPosition getEnd();
}
