/*
 * Enumerates JSON value kinds; STRING is its only constant.
 */
package DaldaBex;

public enum JsonValueType {
  STRING
}
