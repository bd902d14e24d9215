package DaldaBex;

// Arithmetic on Numeric values with SQL promotion: int, long, BigDecimal, double
class NumberMath {

  static Numeric add(Numeric a, Numeric b, NumericContext context) throws Exception {
    return new Constant(ValueConverter.calc("+", valueOf(a), valueOf(b)));
  }

  // whole numbers stay whole; decimals and doubles divide exactly
  static Numeric divide(Numeric a, long divisor) throws Exception {
    return new Constant(ValueConverter.calc("/", valueOf(a), divisor));
  }

  private static Object valueOf(Numeric n) throws Exception {
    return n instanceof Expression ? ((Expression) n).evaluate(null, null) : n;
  }
}
