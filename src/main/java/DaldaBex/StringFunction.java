/*
 * A string function that takes an argument array. The two-argument form puts the piped value
 * first, so both call styles reach the same single abstract evaluate.
 */
package DaldaBex;

public abstract class StringFunction implements Evaluable {

  public abstract String evaluate(String[] args) throws ODataException;

  //the piped value is the first argument
  public String evaluate(String value, String[] args) throws ODataException {
    String[] all = new String[args.length + 1];
    all[0] = value;
    System.arraycopy(args, 0, all, 1, args.length);
    return evaluate(all);
  }
}
