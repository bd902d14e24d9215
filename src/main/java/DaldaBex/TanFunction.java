/*
 * Returns as a string the tangent of its first argument, parsed as a number in radians.
 */
package DaldaBex;

public class TanFunction extends StringFunction implements Evaluable {

  @Override
  public String evaluate(String[] args) throws ODataException {
    //parse params
    if (args.length < 1) {
      throw ErrorFactory.create("TAN", "You must set one parameter.");
    }

    double[] val = new double[1];
    if (!NumericUtil.parseDouble(args[0], val))
      NumericUtil.invalidNumber("TAN", args[0]);

    val[0] = Math.tan(val[0]);

    // Uses Java's double-to-string form, so an argument of 0 gives "0.0".
    return val[0] + "";
  }
}
