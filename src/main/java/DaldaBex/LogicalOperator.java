/*
 * The two connectives a LogicalOp applies: And and Or.
 */
package DaldaBex;

public enum LogicalOperator {
  And, Or
}
