/*
 * Immutable description of an aggregate's result column: its SQL type code, precision, scale and
 * display size.
 */
package DaldaBex;

public class AggregateResult {
  public final int type;
  public final int precision;
  public final int scale;
  public final int displaySize;

  public AggregateResult(int type, int precision, int scale, int displaySize) {
    this.type = type;
    this.precision = precision;
    this.scale = scale;
    this.displaySize = displaySize;
  }
}
