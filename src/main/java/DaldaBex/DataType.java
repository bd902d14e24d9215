/*
 * Ties each value kind to the java.sql.Types code kept in sqlType.
 */
package DaldaBex;

import java.sql.Types;

public enum DataType {
  NUMBER(Types.NUMERIC), STRING(Types.VARCHAR), BOOLEAN(Types.BOOLEAN), NULL(Types.NULL), DATETIME(Types.TIMESTAMP);

  public final int sqlType;

  DataType(int sqlType) {
    this.sqlType = sqlType;
  }
}
