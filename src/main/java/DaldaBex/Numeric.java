package DaldaBex;

public interface Numeric {
  /**
   * Numbers compare only under a context that is given for the comparison.
   */
  int compareTo(Numeric other, NumericContext context);
}
