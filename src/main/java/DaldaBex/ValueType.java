/*
 * Maps java.sql.Types codes onto a small set of value kinds, folding related codes together and
 * falling back to OTHER.
 */
package DaldaBex;

import java.sql.Types;

public enum ValueType {
  BOOLEAN(Types.BOOLEAN), INTEGER(Types.INTEGER), BIGINT(Types.BIGINT), DOUBLE(Types.DOUBLE), DECIMAL(Types.DECIMAL),
  STRING(Types.VARCHAR), DATE(Types.DATE), TIME(Types.TIME), TIMESTAMP(Types.TIMESTAMP), NULL(Types.NULL), OTHER(Types.OTHER);

  /**
   * The java.sql.Types code that of() matches exactly for this kind.
   */
  public final int sqlType;

  ValueType(int sqlType) {
    this.sqlType = sqlType;
  }

  /**
   * Synonyms are folded first, e.g. Types.SMALLINT gives INTEGER and Types.CLOB gives STRING.
   * Other codes are compared with each constant's sqlType, so Types.VARCHAR gives STRING and an
   * unlisted code gives OTHER.
   */
  public static ValueType of(int sqlType) {
    switch (sqlType) {
      case Types.TINYINT: case Types.SMALLINT: return INTEGER;
      case Types.FLOAT: case Types.REAL: return DOUBLE;
      case Types.NUMERIC: return DECIMAL;
      case Types.CHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.LONGVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB:
        return STRING;
      case Types.BIT: return BOOLEAN;
    }
    for (ValueType t : values()) {
      if (t.sqlType == sqlType) {
        return t;
      }
    }
    return OTHER;
  }
}
