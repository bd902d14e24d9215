/*
 * Zeroes a byte array in place; null is ignored.
 */
package DaldaBex;

import java.util.Arrays;

class MemoryUtils {

  static void clear(byte[] data) {
    if (data != null) Arrays.fill(data, (byte) 0);
  }
}
