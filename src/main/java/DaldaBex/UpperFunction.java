/*
 * Upper-cases its single argument with the default locale; null passes through, and any other
 * argument count throws.
 */
package DaldaBex;

public class UpperFunction extends StringFunction implements Evaluable {

  @Override
  public String evaluate(String[] args) throws ODataException {
    //parse params
    if (args.length != 1) {
      throw ErrorFactory.create("upper", "You must set one parameter.");
    }
    if (args[0] == null)
      return null;
    else
      return args[0].toUpperCase();
  }
}
