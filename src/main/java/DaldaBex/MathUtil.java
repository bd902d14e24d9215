/*
 * Gives default precision, scale and display size for a JDBC type code, then applies the given
 * overrides.
 */
package DaldaBex;

import java.sql.Types;

public class MathUtil {

  // {precision, scale, display size} of a JDBC type; the given values win over the defaults
  public static int[] computeTypeInfo(ConnectionSettings settings, int sqlType, Integer precision, Integer scale, Integer length, boolean fixed) {
    int[] info;
    switch (sqlType) {
      case Types.INTEGER: info = new int[] {10, 0, 11}; break;
      case Types.BIGINT: info = new int[] {19, 0, 20}; break;
      case Types.DOUBLE: case Types.FLOAT: info = new int[] {15, 0, 24}; break;
      case Types.REAL: info = new int[] {7, 0, 14}; break;
      case Types.DECIMAL: case Types.NUMERIC: info = new int[] {38, 10, 40}; break;
      case Types.BOOLEAN: case Types.BIT: info = new int[] {1, 0, 5}; break;
      case Types.DATE: info = new int[] {10, 0, 10}; break;
      case Types.TIME: info = new int[] {8, 0, 8}; break;
      case Types.TIMESTAMP: info = new int[] {23, 3, 23}; break;
      default: info = new int[] {2000, 0, 2000};
    }
    // length sets precision and display size; an explicit precision then overrides the first.
    // VARCHAR with length 50 gives {50,0,50}, and DECIMAL with precision 12 and scale 2 gives
    // {12,2,40}.
    if (length != null) {
      info[0] = info[2] = length;
    }
    if (precision != null) {
      info[0] = precision;
    }
    if (scale != null) {
      info[1] = scale;
    }
    return info;
  }
}
