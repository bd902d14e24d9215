/*
 * Three int arrays of 16 elements each, zeroed in every new instance.
 */
package DaldaBex;

class TableEntry {
  int[] x = new int[16];
  int[] y = new int[16];
  int[] z = new int[16];
}
