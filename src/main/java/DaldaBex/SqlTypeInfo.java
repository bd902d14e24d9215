package DaldaBex;

/** Precision, scale and size of a SQL type, as the engine gives them (MathUtil.computeTypeInfo). */
public class SqlTypeInfo {
  private final ConnectionSettings settings;

  public SqlTypeInfo(ConnectionSettings settings) {
    this.settings = settings;
  }

  public int getPrecision(int sqlType) {
    return MathUtil.computeTypeInfo(settings, sqlType, null, null, null, false)[0];
  }
}
