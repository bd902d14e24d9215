/*
 * Carries the MathContext for decimal arithmetic; the default is DECIMAL128, which has 34 digits
 * and HALF_EVEN rounding.
 */
package DaldaBex;

import java.math.MathContext;

public class NumericContext {
  private final MathContext mathContext;

  public NumericContext() {
    this(MathContext.DECIMAL128);
  }

  public NumericContext(MathContext mathContext) {
    this.mathContext = mathContext;
  }

  public MathContext getMathContext() {
    return mathContext;
  }
}
