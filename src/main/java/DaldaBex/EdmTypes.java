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

  private static final Object[][] TYPES = {
      {"Edm.String", Types.VARCHAR, "string"}, {"Edm.Int32", Types.INTEGER, "int"}, {"Edm.Int64", Types.BIGINT, "long"},
      {"Edm.Int16", Types.SMALLINT, "smallint"}, {"Edm.Byte", Types.TINYINT, "tinyint"}, {"Edm.SByte", Types.TINYINT, "tinyint"},
      {"Edm.Boolean", Types.BOOLEAN, "bool"}, {"Edm.Decimal", Types.DECIMAL, "decimal"}, {"Edm.Double", Types.DOUBLE, "double"},
      {"Edm.Single", Types.REAL, "float"}, {"Edm.DateTimeOffset", Types.TIMESTAMP, "datetime"}, {"Edm.DateTime", Types.TIMESTAMP, "datetime"},
      {"Edm.Date", Types.DATE, "date"}, {"Edm.TimeOfDay", Types.TIME, "time"}, {"Edm.Time", Types.TIME, "time"},
      {"Edm.Binary", Types.VARBINARY, "binary"}, {"Edm.Guid", Types.OTHER, "uuid"}};

  // the SQL type of an Edm type; one that is no Edm primitive (enum, complex, collection) is a string
  public static int toSqlType(String edmType, boolean enableUuid) {
    for (Object[] t : TYPES) {
      if (t[0].equals(edmType)) {
        return t[1].equals(Types.OTHER) && !enableUuid ? Types.VARCHAR : (Integer) t[1];
      }
    }
    return Types.VARCHAR;
  }

  // the type name of a schema row (DataTypeName)
  public static String toAlias(int sqlType) {
    for (Object[] t : TYPES) {
      if (t[1].equals(sqlType)) {
        return (String) t[2];
      }
    }
    return "string";
  }
}
