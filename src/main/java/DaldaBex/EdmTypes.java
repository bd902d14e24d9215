package DaldaBex;

import java.sql.Types;

// The OData (Edm) type names of SQL types
public class EdmTypes {
  private static final String[] NUMERIC_ORDER = {"Edm.Byte", "Edm.SByte", "Edm.Int16", "Edm.Int32", "Edm.Int64", "Edm.Single", "Edm.Double", "Edm.Decimal"};

  public static String fromSqlType(int sqlType) {
    switch (sqlType) {
      case Types.BIT: case Types.BOOLEAN: return "Edm.Boolean";
      case Types.TINYINT: return "Edm.Byte";
      case Types.SMALLINT: return "Edm.Int16";
      case Types.INTEGER: return "Edm.Int32";
      case Types.BIGINT: return "Edm.Int64";
      case Types.REAL: return "Edm.Single";
      case Types.FLOAT: case Types.DOUBLE: return "Edm.Double";
      case Types.DECIMAL: case Types.NUMERIC: return "Edm.Decimal";
      case Types.DATE: return "Edm.Date";
      case Types.TIME: return "Edm.TimeOfDay";
      case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return "Edm.DateTimeOffset";
      case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return "Edm.Binary";
      default: return "Edm.String";
    }
  }

  // a type name written in SQL (CAST(x AS int)) or already an Edm name
  public static String toEdmType(String typeName) {
    return typeName.regionMatches(true, 0, "Edm.", 0, 4) ? typeName : fromSqlType(ValueConverter.sqlTypeOf(typeName));
  }

  // the wider of two numeric types; a type that is not numeric gives way to the other
  public static String combineTypes(String a, String b) {
    return rank(b) > rank(a) ? b : a;
  }

  private static int rank(String type) {
    for (int i = 0; i < NUMERIC_ORDER.length; i++) {
      if (NUMERIC_ORDER[i].equalsIgnoreCase(type)) {
        return i;
      }
    }
    return -1;
  }
}
