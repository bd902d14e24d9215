/*
 * The comparison kinds, from EQUAL to NOT_IN, that a BinaryOp can carry.
 */
package DaldaBex;

public enum ComparisonOperator {
  EQUAL, NOT_EQUAL, BIGGER, BIGGER_EQUAL, SMALLER, SMALLER_EQUAL, IS, IS_NOT, LIKE, CONTAINS, IN, NOT_IN
}
