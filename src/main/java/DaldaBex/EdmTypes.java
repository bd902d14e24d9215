package DaldaBex;

import java.sql.Types;
import java.util.List;

/** The Edm primitive types with their SQL type and the type name (alias) of the schema rows. */
public class EdmTypes {
  private static final Object[][] TYPES = {
      {"Edm.String", Types.VARCHAR, "string"}, {"Edm.Int32", Types.INTEGER, "int"}, {"Edm.Int64", Types.BIGINT, "long"},
      {"Edm.Int16", Types.SMALLINT, "smallint"}, {"Edm.Byte", Types.TINYINT, "tinyint"}, {"Edm.SByte", Types.TINYINT, "tinyint"},
      {"Edm.Boolean", Types.BOOLEAN, "bool"}, {"Edm.Decimal", Types.DECIMAL, "decimal"}, {"Edm.Double", Types.DOUBLE, "double"},
      {"Edm.Single", Types.REAL, "float"}, {"Edm.DateTimeOffset", Types.TIMESTAMP, "datetime"}, {"Edm.DateTime", Types.TIMESTAMP, "datetime"},
      {"Edm.Date", Types.DATE, "date"}, {"Edm.TimeOfDay", Types.TIME, "time"}, {"Edm.Time", Types.TIME, "time"},
      {"Edm.Binary", Types.VARBINARY, "binary"}, {"Edm.Guid", Types.OTHER, "uuid"}};

  // a type that is no Edm primitive (enum, complex, collection) is a string
  public static int toSqlType(String edmType, boolean enableUuid) {
    for (Object[] t : TYPES) {
      if (t[0].equals(edmType)) {
        return t[1].equals(Types.OTHER) && !enableUuid ? Types.VARCHAR : (Integer) t[1];
      }
    }
    return Types.VARCHAR;
  }

  public static String toEdmType(int sqlType) {
    for (Object[] t : TYPES) {
      if (t[1].equals(sqlType)) {
        return (String) t[0];
      }
    }
    return "Edm.String";
  }

  public static String toAlias(int sqlType) {
    for (Object[] t : TYPES) {
      if (t[1].equals(sqlType)) {
        return (String) t[2];
      }
    }
    return "string";
  }

  // a SQL type name (CAST, ISOF): int, bigint, decimal, datetime ...
  public static String toEdmType(String sqlTypeName) {
    for (Object[] t : TYPES) {
      if (t[2].equals(sqlTypeName.toLowerCase())) {
        return (String) t[0];
      }
    }
    return toEdmType(ValueConverter.sqlTypeOf(sqlTypeName));
  }

  // the wider of two numeric Edm types
  public static String combineTypes(String a, String b) {
    List<String> order = List.of("Edm.Byte", "Edm.SByte", "Edm.Int16", "Edm.Int32", "Edm.Int64", "Edm.Single", "Edm.Double", "Edm.Decimal");
    return order.indexOf(a) >= order.indexOf(b) ? a : b;
  }

}
