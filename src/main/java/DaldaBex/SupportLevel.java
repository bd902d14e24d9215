/*
 * SupportMerger compares these by declaration order, with None the lowest.
 */
package DaldaBex;

public enum SupportLevel {
  None, Partial, Complete
}
